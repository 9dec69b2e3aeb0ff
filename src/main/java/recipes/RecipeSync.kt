package recipes

import android.content.Context

object RecipeSync {
    private lateinit var context: Context

    // Keeps the application context, never an activity's.
    fun init(ctx: Context) {
        context = ctx.applicationContext
    }
}

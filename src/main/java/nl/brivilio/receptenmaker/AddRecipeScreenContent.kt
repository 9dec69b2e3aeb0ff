/*
 * Connects the add-recipe screen to MenuActivity. Each lambda given to AddRecipeView either
 * forwards to an activity method or, for the last one, hides the ComposeView that hosts the
 * screen.
 */
package nl.brivilio.receptenmaker

import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.NavHostController
import app.recipes.view.AddRecipeView

@Composable
fun AddRecipeScreenContent(
    navController: NavHostController,
    activity: MenuActivity,
    addRecipeView: ComposeView
) {
    AddRecipeView(
            Modifier.fillMaxSize(),
            navController,
            { activity.addNewRecipe() },
            { site: String? ->
                activity.openReceptensites(false, site)
            },
            { activity.openInspiratieScreen(false) },
            {
                // The limit dialog is created on first use and kept on the activity. Later taps
                // reuse that one instance, and MenuActivity.onResponse shares the same field.
                if (activity.limitDialog == null) {
                     activity.limitDialog = LimitReachedDialog(activity)
                }
                activity.limitDialog?.showSubscriptionDialog(LimitReachedDialog.TYPE_ONLY_SUBSCRIBERS)
            },
            { addRecipeView.visibility = View.GONE }
    )
}

/*
 * Runnable, meant to run on the UI thread, that forces the soft keyboard open for one view and
 * does nothing once its activity is finishing.
 */
package nl.brivilio.receptenmaker

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager

internal class ShowKeyboardRunnable(private val act: Activity, private val edit: View) :
    Runnable {

    override fun run() {
        if (act.isFinishing) return
        val inputManager = act
            .getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        inputManager.showSoftInput(edit, InputMethodManager.SHOW_FORCED)
    }
}

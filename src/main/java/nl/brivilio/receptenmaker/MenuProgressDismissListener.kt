/*
 * When the progress dialog's button is tapped, it clears the activity's dialog reference and sets
 * cancelled, so onResponse skips types 9 and 10.
 */
package nl.brivilio.receptenmaker

import android.content.DialogInterface

class MenuProgressDismissListener(private val activity: MenuActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.progressDialog = null
        activity.cancelled = true
    }
}

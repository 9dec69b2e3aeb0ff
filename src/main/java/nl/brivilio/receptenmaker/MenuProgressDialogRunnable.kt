/*
 * Runs on the UI thread to show the progress dialog and stores it on the activity with
 * MenuProgressDismissListener attached.
 */
package nl.brivilio.receptenmaker

class MenuProgressDialogRunnable(private val activity: MenuActivity, private val text: String) : Runnable {
    override fun run() {
        activity.progressDialog = RecipeHelper.showProgressDialog(
            activity, "", text,
            MenuProgressDismissListener(activity), false, false
        )
    }
}

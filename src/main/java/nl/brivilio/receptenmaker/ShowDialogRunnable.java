/*
 * Runs on the UI thread, posted by ShowDialogTask. Unless the loading was already dismissed, it
 * shows a progress dialog with the task's message and stores that dialog on the activity;
 * DialogOkListener gets this runnable to reach the same activity.
 */
package nl.brivilio.receptenmaker;

class ShowDialogRunnable implements Runnable {
    final ShowDialogTask task;

    ShowDialogRunnable(ShowDialogTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        DebugLogger.logInfo("executing show dialog timer on ui thread");
        if (ItemDetailActivity.isLoadingDismissed(task.activity)) {
            return;
        }

        // show the loading screen
        ItemDetailActivity.setLoadingDialog(task.activity, RecipeHelper.showProgressDialog(task.activity, "", task.message, new DialogOkListener(this), false, false));
    }
}

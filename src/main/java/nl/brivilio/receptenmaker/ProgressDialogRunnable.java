/*
 * Runs on the UI thread and shows the cancellable progress dialog, storing it in the activity's
 * dialog field so it can be dismissed later.
 */
package nl.brivilio.receptenmaker;

class ProgressDialogRunnable implements Runnable {
    final ProgressTimerTask timerTask;

    ProgressDialogRunnable(ProgressTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.activity.dialog = RecipeHelper.showProgressDialog(
                timerTask.activity,
                "",
                timerTask.message,
                new ProgressDismissListener(this),
                false,
                true
        );
    }
}

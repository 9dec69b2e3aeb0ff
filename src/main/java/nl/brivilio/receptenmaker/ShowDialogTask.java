package nl.brivilio.receptenmaker;

import java.util.TimerTask;

/**
 * Shows a dialog on the UI thread unless the activity is finishing.
 */
class ShowDialogTask extends TimerTask {
    final ItemDetailActivity activity;
    final String message;

    ShowDialogTask(ItemDetailActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // This runs on the timer thread and only posts to the UI thread while the activity is not
        // finishing.
        DebugLogger.logInfo("executing show dialog timer on background");

        if (!activity.isFinishing()) {
            activity.runOnUiThread(new ShowDialogRunnable(this));
        }
    }
}

/*
 * Timer task that hands the dialog display to the UI thread, unless the activity is already
 * finishing.
 */
package nl.brivilio.receptenmaker;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
    final LoginActivity activity;

    final String message;

    ProgressTimerTask(LoginActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) activity.runOnUiThread(new ProgressDialogRunnable(this));
    }
}

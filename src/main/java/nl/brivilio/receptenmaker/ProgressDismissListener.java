/*
 * The progress dialog's button handler: it clears the activity's dialog field and sets cancelled,
 * so onResponse ignores the pending result.
 */
package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

class ProgressDismissListener implements DialogInterface.OnClickListener {
    final ProgressDialogRunnable runnable;

    ProgressDismissListener(ProgressDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.timerTask.activity.dialog = null;
        runnable.timerTask.activity.cancelled = true;
    }
}

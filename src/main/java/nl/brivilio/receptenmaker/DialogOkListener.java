/*
 * Handles OK on the loading dialog: it clears the activity's stored loading dialog, marks later
 * responses to be ignored, and closes the activity when no recipe has loaded yet.
 */
package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    final ShowDialogRunnable runnable;

    DialogOkListener(ShowDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(
            DialogInterface dialogInterface, int which) {
        ItemDetailActivity.setLoadingDialog(runnable.task.activity, null);
        ItemDetailActivity.setIgnoreResponses(runnable.task.activity, true);
        if (ItemDetailActivity.getRecipe(runnable.task.activity) == null) {
            runnable.task.activity.finish();
        }
    }
}

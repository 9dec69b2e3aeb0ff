/*
 * Positive button of the terms dialog: it starts the progress dialog, then sends the stored
 * registration parameters with their request code from a new thread.
 */
package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

import java.util.HashMap;

class TermsAcceptListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    final HashMap params;
    final int requestCode;

    TermsAcceptListener(LoginActivity activity, HashMap params, int requestCode) {
        this.activity = activity;
        this.params = params;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.showSavingStatus();
        new Thread(new TermsRequestRunnable(this)).start();
    }
}

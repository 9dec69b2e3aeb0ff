/*
 * Runs when the user says they are not satisfied and opens a follow-up dialog; accepting opens a
 * feedback email, while declining only records a flag.
 */
package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class UnsatisfiedClickListener implements DialogInterface.OnClickListener {

	final Activity activity; 
	/**
	 * Read by both feedback listeners; false, as passed by showRatingDialogForced, keeps their
	 * choice out of preferences, so the automatic prompt is unaffected.
	 */
	final boolean recordResults;

	UnsatisfiedClickListener (Activity activityParam, boolean recordResultsParam) {
		activity = activityParam; 
		recordResults = recordResultsParam;
	}

    @Override
    public void onClick (DialogInterface dialog, int which) {
    	alertUnsatisfied ();
    }

    private void alertUnsatisfied () {
	    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle("U bent niet tevreden");
	    alert.setMessage("Zou u dan aan ons willen doorgeven hoe we de app kunnen verbeteren?");	    
    	alert.setPositiveButton("Oké", new FeedbackYesListener(this));
    	alert.setNegativeButton("Nee, bedankt", new FeedbackNoListener(this));
		alert.show();
    }

}

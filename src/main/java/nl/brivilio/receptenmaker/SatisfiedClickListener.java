/*
 * Runs when the user says they are satisfied and opens a second dialog offering to rate in the
 * store now, later or not at all.
 */
package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class SatisfiedClickListener implements DialogInterface.OnClickListener {

	final Activity activity; 
	/**
	 * Read by the three rating listeners; when false, as in the forced dialog, they store no
	 * choice, though rating now still opens the store.
	 */
	final boolean recordResults;

	SatisfiedClickListener (Activity activityParam, boolean recordResultsParam) {
		activity = activityParam; 
		recordResults = recordResultsParam;
	}

	@Override
	public void onClick (DialogInterface dialog, int which) {
		alertSatisfied ();
	}

	private void alertSatisfied () {
	    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle("U bent tevreden");
	    alert.setMessage("Zou u dan een beoordeling willen geven in de store?");
	    alert.setPositiveButton("Ja!", new RateYesListener(this) );
	    alert.setNeutralButton("Misschien later", new RateLaterListener(this));
		alert.setNegativeButton("Nee, bedankt", new RateNoListener(this));
		alert.show();
	}

}

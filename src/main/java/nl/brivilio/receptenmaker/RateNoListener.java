/*
 * Handles the decline button of the rating dialog; when recording is on it sets the deny-rating
 * flag, which makes shouldShowRatingPrompt return false.
 */
package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

class RateNoListener implements DialogInterface.OnClickListener {

	final SatisfiedClickListener outer;
	
	RateNoListener (SatisfiedClickListener outerParam) {
		outer = outerParam;
	}

	@Override
	public void onClick (DialogInterface dialog, int which) { // "No, thanks"
		// Stop reminders
		if (outer.recordResults) 
			AppRater.putBooleanPreference (outer.activity, "kMBAppraterDidDenyRating", true);						
	}

}

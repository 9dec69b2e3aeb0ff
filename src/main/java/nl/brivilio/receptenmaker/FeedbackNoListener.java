/*
 * Handles the decline button of the dissatisfied-user feedback dialog; when recording is on it
 * sets the deny-feedback flag, which makes shouldShowRatingPrompt return false.
 */
package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

class FeedbackNoListener implements DialogInterface.OnClickListener {

	final UnsatisfiedClickListener outer;

	FeedbackNoListener (UnsatisfiedClickListener outerParam) {
		outer = outerParam;
	}

	@Override
	public void onClick (DialogInterface dialog, int which) { // "No, thanks"
		if (outer.recordResults) AppRater.putBooleanPreference (outer.activity, "kMBAppraterDidDenyFeedback", true);
	}
}

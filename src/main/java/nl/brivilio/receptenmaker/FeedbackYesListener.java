package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

/**
 * The flag is stored before mail opens, so it is kept even when no mail app is available.
 */
class FeedbackYesListener implements DialogInterface.OnClickListener {

	final UnsatisfiedClickListener outer;

	FeedbackYesListener (UnsatisfiedClickListener outerParam) {
		outer = outerParam;
	}

	@Override
	public void onClick (DialogInterface dialog, int which) { // "Okay"
		// Record feedback submitted (no reminder, stop bugging)
		if (outer.recordResults) AppRater.putBooleanPreference (outer.activity, "kMBAppraterDidSubmitFeedback", true);
		// Launch a feedback email
		AppRater.openFeedbackEmail (outer.activity);
	}
}

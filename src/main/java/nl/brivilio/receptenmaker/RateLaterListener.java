/*
 * Handles the later button of the rating dialog: when recording, it stores the current time, so
 * shouldShowRatingPrompt waits 20 days before prompting again.
 */
package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

class RateLaterListener implements DialogInterface.OnClickListener {

	final SatisfiedClickListener outer;

	RateLaterListener (SatisfiedClickListener outerParam) {
		outer = outerParam;
	}

	@Override
	public void onClick (DialogInterface dialog, int which) { // "Remind me later"
		// Record when the reminder was requested
		if (outer.recordResults) 
			AppRater.putLongPreference (outer.activity, "kMBAppraterReminderRequestDate", System.currentTimeMillis());
	}

}

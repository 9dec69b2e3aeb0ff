package nl.brivilio.receptenmaker;

import android.content.DialogInterface;

class RateYesListener implements DialogInterface.OnClickListener {

	final SatisfiedClickListener outer;

	RateYesListener (SatisfiedClickListener outerParam) {
		outer = outerParam;
	}

	@Override
	public void onClick (DialogInterface dialog, int which) { // "Yes, I will rate now!"
		// Record that the user chose to rate the app (no reminder, stop bugging)
		if (outer.recordResults) 
			AppRater.putBooleanPreference (outer.activity, "kMBAppraterDidSubmitRating", true);
		// The store opens even when recordResults is false, so forced prompts still lead to the
		// rating page.
		AppRater.openPlayStoreRating (outer.activity);
	}

}

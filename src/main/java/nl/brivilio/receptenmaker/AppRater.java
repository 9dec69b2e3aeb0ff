package nl.brivilio.receptenmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Prompt state lives in the "mbapprater" preferences file. Every read and write here uses that
 * file, so its keys are shared with the dialog listener classes.
 */
public abstract class AppRater {

	// Optional
	protected static String feedbackSubject;
	protected static String feedbackEmail;

	/*
	 * Records another use of the application, at most once every 4 hours.
	 */
	protected static void recordUseIfDue (final Context context) {
		// Only count a "use" every 4 hours
		SharedPreferences prefs = context.getSharedPreferences("mbapprater", Context.MODE_PRIVATE);
		// Zero means no use has been counted yet, because getLong returns the default 0 when the
		// key is absent.
		long lastTimeStamp = prefs.getLong("kMBAppraterLastIncrementDate", 0); // This timestamp is set when usage was updated
		if(lastTimeStamp == 0) { // First actual use
			recordUse(context);
		} else {
			long currentTimeStamp = System.currentTimeMillis();
			// The interval is 60*60*4*1000 = 14,400,000 ms (4 hours). A use is counted only once
			// strictly more than that has passed.
			if(currentTimeStamp > lastTimeStamp + (60 * 60 * 4)*1000) recordUse(context);
		}
	}

	/*
	 * Record that the user has used the application another time
	 */
	private static void recordUse(Context context) {
		// Reads come from prefs and writes go through editor, so the values read are those from
		// before this call. apply() stores the count and both timestamps together.
		SharedPreferences.Editor editor = context.getSharedPreferences("mbapprater", Context.MODE_PRIVATE).edit();
		SharedPreferences prefs = context.getSharedPreferences("mbapprater", Context.MODE_PRIVATE);

		// Increment the use count
		int useCount = prefs.getInt("kMBAppraterUseCount", 0);
		editor.putInt("kMBAppraterUseCount", useCount + 1);
		
		// Store the first use time if it hasn't yet been set
		if(prefs.getLong("kMBAppraterFirstUseDate", 0) == 0)
			editor.putLong("kMBAppraterFirstUseDate", System.currentTimeMillis());

		// Record the datestamp so the next use is only counted after the interval
		editor.putLong("kMBAppraterLastIncrementDate", System.currentTimeMillis());

		editor.apply();
	}

	static void openFeedbackEmail (Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (feedbackEmail == null) feedbackEmail = "info@feedback.example";
		// The subject is "App feedback " followed by feedbackSubject, or nothing after it when
		// that is null.
		intent.setData(Uri.parse("mailto:"+feedbackEmail+"?subject=App feedback "+(feedbackSubject == null ? "" : feedbackSubject)));
		try {
			activity.startActivity(intent);
		} catch (android.content.ActivityNotFoundException ex) {
			// When no app can handle the mailto intent, the address is shown so the user can still
			// write.
			RecipeHelper.showMessage (activity, "Er is geen e-mailaccount ingesteld op dit apparaat. U kunt een e-mail sturen naar "+feedbackEmail);
		}
	}
	
	static void openPlayStoreRating (Activity activity) {
		String packageName = activity.getApplicationContext().getPackageName();
		try {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    // setPackage limits the intent to the Play Store app, which throws
		    // ActivityNotFoundException if that app is not installed.
		    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=nl.brivilio.receptenmaker"));
		    intent.setPackage("com.android.vending");
		    activity.startActivity(intent);
		} catch (ActivityNotFoundException notFoundEx)  {
		    // Falls back to the store web page for this package.
		    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * True only if a first use is stored, at least a week has passed since it, more than five uses
	 * are counted, no rating or feedback answer is stored, and any reminder request is at least 20
	 * days old.
	 */
	private static boolean shouldShowRatingPrompt (Context context) {
		SharedPreferences prefs = context.getSharedPreferences("mbapprater", Context.MODE_PRIVATE);
		long firstTimeStamp = prefs.getLong("kMBAppraterFirstUseDate", 0);
		if(firstTimeStamp == 0) return false;
		
		// Wait at least 1 week
		if(System.currentTimeMillis() < firstTimeStamp + (60 * 60 * 24 * 7) * 1000L) return false;

		// Wait at least 6 uses 	
		int useCount = prefs.getInt("kMBAppraterUseCount", 0);
		// Counts 0 to 5 fail, so the sixth counted use is the first that qualifies.
		if(useCount <= 5) return false;

		// Check if the user has specified not to be bothered again
		if(prefs.getBoolean("kMBAppraterDidSubmitRating", false) ||
				prefs.getBoolean("kMBAppraterDidSubmitFeedback", false) ||
				prefs.getBoolean("kMBAppraterDidDenyRating", false) ||
				prefs.getBoolean("kMBAppraterDidDenyFeedback", false)) return false;

		// Check whether the user asked to be reminded later
		long lastTimeStamp = prefs.getLong("kMBAppraterReminderRequestDate", 0);
		// The 20-day wait is 20*86,400*1000 = 1,728,000,000 ms. It is computed as a long because
		// of 1000L.
		if(lastTimeStamp == 0) return true; // Never reminded them
		else {
			// Wait at least 20 days after the reminder request
			if(System.currentTimeMillis() >= lastTimeStamp + (20 * 60 * 60 * 24)*1000L) return true;
			else return false;
		}

	}

	static void putLongPreference(Context context, String prefKey, long newValue) {
		SharedPreferences.Editor editor = context.getSharedPreferences("mbapprater", Context.MODE_PRIVATE).edit();
		editor.putLong(prefKey, newValue);
		editor.apply();
	}

	static void putBooleanPreference(Context context, String prefKey, boolean newValue) {
		SharedPreferences.Editor editor = context.getSharedPreferences("mbapprater", Context.MODE_PRIVATE).edit();
		editor.putBoolean(prefKey, newValue);
		editor.apply();
	}

	/**
	 * With recordResults false the same dialogs appear but no answer is stored, so the automatic
	 * prompt schedule is unchanged.
	 */
	private static void showRatingDialog (Activity activity, boolean recordResults) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle("Uw mening");
	    alert.setMessage("Bent u tevreden met deze app?");
	    alert.setPositiveButton("Ja!", new SatisfiedClickListener (activity, recordResults));
		alert.setNegativeButton("Nee", new UnsatisfiedClickListener (activity, recordResults));
		alert.show();
	}

	/**
	 * Ignores usage counts and dates, and stores none of the answers.
	 */
	protected static void showRatingDialogForced (Activity activity) {
		showRatingDialog (activity, false);
	}

	/**
	 * Shows nothing unless the prompt conditions hold and a network is available. Nothing is
	 * stored in that case, so the check repeats on the next call.
	 */
	protected static void showRatingDialogIfNeeded (Activity activity) {
		if (shouldShowRatingPrompt(activity)) {
			if (RecipeHelper.isNetworkAvailable(activity)) {
				showRatingDialog (activity, true);
			}
		}
	}

}

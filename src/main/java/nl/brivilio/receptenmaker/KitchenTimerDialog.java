/*
 * Runs a countdown kitchen timer as a dialog built entirely in code. The user picks hours, minutes
 * and seconds, and a start/stop button toggles an alarm. The fire time is persisted in the
 * "kookwekker" prefs, which are the single shared state between the button handler, the display
 * refresh and later openings of the dialog. A main-thread tick calls updateDisplay every second,
 * reading that stored time to show either the picker or the remaining time. Starting or stopping
 * first goes through a notification permission request. The outcome reaches toggleTimer through
 * the one-shot callback field. When the dialog is dismissed or its view destroyed, the tick stops.
 */
package nl.brivilio.receptenmaker;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ikovac.timepickerwithseconds.view.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

public class KitchenTimerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    /**
     * These views are created in onCreateDialog. updateDisplay dereferences them, so it must not
     * run before that.
     */
    private CustomTextView startStopButton = null;
    private TimePicker picker = null;
    private CustomTextView durationLabel = null;
    private CustomTextView remainingView = null;
    /**
     * Holds the pending toggle action between a button click and the permission result.
     * deliverResult clears it after one call, so a duplicate result is ignored.
     */
    private BooleanCallback callback = null;

    /**
     * Both are non-null only while the per-second refresh is scheduled; stopTicking resets them
     * together.
     */
    private Handler timerHandler;
    private Runnable tickRunnable;

    /**
     * Registered as a field initializer, so registration happens before the fragment is created,
     * as the Activity Result API requires. A grant or denial is forwarded to deliverResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> deliverResult(isGranted)
    );

    /**
     * Calling this twice is harmless: the second call finds null fields and does nothing.
     */
    private void stopTicking() {
        if (timerHandler != null && tickRunnable != null) {
            timerHandler.removeCallbacks(tickRunnable);
            timerHandler = null;
            tickRunnable = null;
        }
    }

    /**
     * Returns the stored alarm time in epoch milliseconds, or 0 when none is set. An expired time
     * is deleted and reported as 0. Example: stored 10,000 with now at 12,000 deletes the key and
     * returns 0. Stored 15,000 is returned unchanged. Requires an attached activity.
     */
    private long readFireDate() {
        SharedPreferences prefs = getActivity().getSharedPreferences("kookwekker", Context.MODE_PRIVATE);
        long fireDate = prefs.getLong("kookwekkerFireDate", 0);
        if (fireDate > 0) {
            long now = new GregorianCalendar().getTimeInMillis();
            if (fireDate < now) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("kookwekkerFireDate");
                editor.commit();
                return 0;
            }
        }
        return fireDate;
    }

    /**
     * Takes the callback exactly once by nulling it after the call. A permission result that
     * arrives after the callback was consumed is dropped.
     */
    private void deliverResult(Boolean isGranted) {
        if (callback != null) {
            callback.onToggled(isGranted);
            callback = null;
        }
    }

    /**
     * Switches between the idle state (picker visible, "Start") and the running state (countdown
     * visible, "Stop"), based only on the persisted fire time.
     */
    private void updateDisplay() {
        long fireDate = readFireDate();
        if (fireDate == 0) {
            startStopButton.setText("Start");
            remainingView.setVisibility(View.GONE);
            picker.setVisibility(View.VISIBLE);
        } else {
            startStopButton.setText("Stop");

            // Splits the remaining milliseconds into h/m/s. Example: 3,725,000 ms gives 3725 s, so
            // seconds = 5; 62 min gives minutes = 2; hours = 1, shown as "01:02:05". With 125 s
            // left, hours is 0, so the hour part and its colon are omitted: "02:05".
            long remaining = fireDate - new GregorianCalendar().getTimeInMillis();
            long remainingTotal = TimeUnit.MILLISECONDS.toSeconds(remaining);
            int seconds = (int)(remainingTotal % 60);
            remainingTotal /= 60;
            int minutes = (int)(remainingTotal % 60);
            remainingTotal /= 60;
            int hours = (int)(remainingTotal % 48);

            String timeString = "";
            if (hours > 0) {
                if (hours < 10) {
                    timeString += "0" + hours;
                } else {
                    timeString += hours;
                }
            }
            if (!timeString.equals("")) {
                timeString += ":";
            }
            if (minutes < 10) {
                timeString += "0" + minutes;
            } else {
                timeString += minutes;
            }
            timeString += ":";
            if (seconds < 10) {
                timeString += "0" + seconds;
            } else {
                timeString += seconds;
            }

            remainingView.setText(timeString);
            remainingView.applyFormatting();
            remainingView.setVisibility(View.VISIBLE);
            picker.setVisibility(View.GONE);
        }
        startStopButton.applyFormatting();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain Dialog with a vertical LinearLayout. In top-to-bottom order it holds the info
        // label, picker, duration label, countdown text and start/stop button.
        Dialog dialog = new Dialog(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);

        CustomTextView infoLabelView = new CustomTextView(getActivity());
        infoLabelView.styledFlag = true;
        infoLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoLabelView.setText("Let op: controleer of het geluid aan staat");
        infoLabelView.setPadding(RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 20),
                RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 20));
        infoLabelView.applyFormatting();
        layout.addView(
                infoLabelView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // The picker starts at 0:01:00. This matches the initial duration label text, which is
        // otherwise updated only when the picker changes.
        picker = new TimePicker(getActivity());
        picker.setIs24HourView(true);
        picker.setCurrentHour(0);
        picker.setCurrentMinute(1);
        picker.setCurrentSecond(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(picker, params);

        durationLabel = new CustomTextView(getActivity());
        durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        durationLabel.setText("1 minuut");
        durationLabel.setTextColor(RecipeHelper.getBlackColor());
        durationLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        durationLabel.setPadding(RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 0),
                RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 20));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(durationLabel, params2);

        remainingView = new CustomTextView(getActivity());
        remainingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        remainingView.setText("");
        remainingView.setTextColor(RecipeHelper.getBlackColor());
        remainingView.setGravity(Gravity.CENTER_HORIZONTAL);
        remainingView.setGravity(Gravity.CENTER_HORIZONTAL);
        remainingView.setPadding(RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 20),
                RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 20));
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(remainingView, params3);

        startStopButton = new CustomTextView(getActivity());
        startStopButton.styledFlag = true;
        startStopButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        startStopButton.setText("Start");
        startStopButton.setGravity(Gravity.CENTER);
        startStopButton.underlineAll = true;
        startStopButton.setMinHeight(RecipeHelper.pxFromDp(getActivity(), 40));
        startStopButton.setPadding(RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 20),
                RecipeHelper.pxFromDp(getActivity(), 20), RecipeHelper.pxFromDp(getActivity(), 20));

        // Builds a readable duration. Commas and "en" are placed so the last two parts are joined
        // by "en". Example: 1 h, 5 min, 3 s gives "1 uur, 5 minuten en 3 seconden"; 2 h, 5 min, 0
        // s gives "2 uren en 5 minuten". When all parts are zero, the label becomes empty.
        picker.setOnTimeChangedListener(new com.ikovac.timepickerwithseconds.view.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(com.ikovac.timepickerwithseconds.view.TimePicker myPicker, int hourOfDay,
                                      int minute, int seconds) {
                String timeString = "";
                if (hourOfDay > 0) {
                    if (hourOfDay == 1) {
                        timeString += "1 uur";
                    } else {
                        timeString += hourOfDay + " uren";
                    }
                }
                if (minute > 0) {
                    if (timeString.length() > 0) {
                        if (seconds > 0) {
                            timeString += ", ";
                        } else {
                            timeString += " en ";
                        }
                    }
                    if (minute == 1) {
                        timeString += "1 minuut";
                    } else {
                        timeString += minute + " minuten";
                    }
                }
                if (seconds > 0) {
                    if (timeString.length() > 0) {
                        timeString += " en ";
                    }
                    if (seconds == 1) {
                        timeString += "1 seconde";
                    } else {
                        timeString += seconds + " seconden";
                    }
                }
                durationLabel.setText(timeString);
            }
        });

        startStopButton.setOnClickListener(new View.OnClickListener() {
            // Runs only after the permission step. If permission is granted, it either starts a
            // new alarm or cancels the running one, depending on whether a fire time is stored.
            private void toggleTimer(boolean isGranted) {
                if (isGranted) {
                    // If the notification settings helper returns false, the method stops before
                    // touching the alarm or prefs.
                    if (!NotificationHelper.showNotificationSettingsDialog(getActivity(), getActivity(), "notificationChannelCountDownTimerId", true)) {
                        return;
                    }
                    AlarmManager alarmManager = (AlarmManager)requireActivity().getSystemService(Context.ALARM_SERVICE);
                    // Start and cancel build this same broadcast and PendingIntent (request code
                    // 0, same action and package). That lets alarmManager.cancel match the alarm
                    // that setAlarmClock scheduled. The package is set so the broadcast stays
                    // inside this app.
                    Intent intent = new Intent("ReminderBroadcastReceiver");
                    intent.putExtra("function", 1);
                    intent.putExtra("title", "Kookwekker afgelopen!");
                    intent.putExtra("message", "De kookwekker is afgelopen!");
                    intent.setPackage(getActivity().getPackageName());
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    SharedPreferences prefs = getActivity().getSharedPreferences("kookwekker", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Reads the raw prefs value rather than readFireDate, so no expired-time
                    // cleanup happens here.
                    long fireDate = prefs.getLong("kookwekkerFireDate", 0);
                    if (fireDate == 0) {
                        // An all-zero duration starts nothing. The host activity is told there is
                        // no date, as in the cancel branch.
                        if (picker.getCurrentHour() == 0 && picker.getCurrentMinute() == 0 &&
                                picker.getCurrentSeconds() == 0) {
                            RecipeHelper.showToastShort(getActivity(), "Voer een tijd in");
                            try {
                                ((DateCallback) getActivity()).onDateSet(null);
                            } catch (ClassCastException e) {}
                        } else {
                            // The alarm time is now plus the picked duration. Example: picking
                            // 0:01:30 at 12:00:00 schedules 12:01:30.
                            GregorianCalendar calendar = new GregorianCalendar();
                            calendar.add(Calendar.HOUR, picker.getCurrentHour());
                            calendar.add(Calendar.MINUTE, picker.getCurrentMinute());
                            calendar.add(Calendar.SECOND, picker.getCurrentSeconds());
                            // setAlarmClock receives the same PendingIntent both as the alarm to
                            // fire and as the info intent shown for the alarm clock.
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),
                                    alarmIntent), alarmIntent);
                            // Written through the editor, so it is only stored when editor.apply()
                            // runs after this branch.
                            editor.putLong("kookwekkerFireDate", calendar.getTimeInMillis());
                            remainingView.setVisibility(View.VISIBLE);
                            // Notifying the host is optional. Activities that do not implement
                            // DateCallback throw ClassCastException, which is swallowed.
                            try {
                                ((DateCallback) getActivity()).onDateSet(new Date(calendar.getTimeInMillis()));
                            } catch (ClassCastException e) {}

                            // The warning about keeping the app open is shown at most three times.
                            // The count is stored in the "settings" prefs, separate from the timer
                            // prefs.
                            if (!NotificationHelper.canPlaySound(getActivity(), "notificationChannelCountDownTimerId", true)) {
                                SharedPreferences settingPrefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                                int shownCount = settingPrefs.getInt("didShowCountDownTimerNoSoundCount", 0);
                                if (shownCount < 3) {
                                    RecipeHelper.showToastLength(getActivity(), "Sluit de app niet af als de kookwekker aan staat, " +
                                            "anders zul je geen geluid horen!", Toast.LENGTH_LONG);
                                    SharedPreferences.Editor prefEditor = settingPrefs.edit();
                                    prefEditor.putInt("didShowCountDownTimerNoSoundCount", shownCount + 1);
                                    prefEditor.apply();
                                }
                            }
                        }
                    } else {
                        // Removes the scheduled alarm and the stored time, so updateDisplay and
                        // later openings see the timer as idle.
                        alarmManager.cancel(alarmIntent);
                        editor.remove("kookwekkerFireDate");
                        remainingView.setVisibility(View.GONE);
                        try {
                            ((DateCallback) getActivity()).onDateSet(null);
                        } catch (ClassCastException e) {}
                    }
                    // apply() updates the in-memory prefs immediately. updateDisplay's
                    // readFireDate therefore already sees the new or removed fire time and can
                    // flip the button text right away.
                    editor.apply();
                    updateDisplay();
                } else {
                    // If permission is denied, no alarm state changes; only the settings hint is
                    // shown.
                    NotificationHelper.showNotificationsDisabledDialog(requireContext());
                }
            }

            @Override
            public void onClick(View view) {
                // The toggle is stored in the callback field before the permission request, so a
                // result arriving via permissionLauncher and deliverResult reaches toggleTimer.
                // Each click replaces any earlier pending callback.
                callback = isGranted -> toggleTimer(isGranted);
                NotificationHelper.requestNotificationPermission(requireContext(), permissionLauncher, callback);
            }
        });
        startStopButton.applyFormatting();
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(startStopButton, params4);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside dismisses the dialog, which triggers onDismiss and stops the tick. A
        // running alarm is not affected.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layout);

        // Refresh the countdown once per second while the activity is alive
        timerHandler = new Handler(Looper.getMainLooper());
        // Each run reschedules itself 1000 ms later. It stops rescheduling once the activity is
        // gone or finishing, and also when stopTicking removes the pending callback.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                updateDisplay();
                timerHandler.postDelayed(this, 1000);
            }
        };
        // The first update is posted rather than called directly. It runs on the main looper after
        // onCreateDialog returns, when all views exist.
        timerHandler.post(tickRunnable);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the refresh as soon as the dialog closes. Nothing updates the views while they are
        // not visible.
        stopTicking();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also stops the refresh when the view is torn down without a dismiss. stopTicking
        // tolerates being called twice.
        stopTicking();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }
}

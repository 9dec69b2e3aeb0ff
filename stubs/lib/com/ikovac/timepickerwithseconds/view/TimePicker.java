// Stands in for com.ikovac.timepickerwithseconds.view.TimePicker (no registry serves it): hour, minute and second wheels side by side.
package com.ikovac.timepickerwithseconds.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

public class TimePicker extends LinearLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    private OnTimeChangedListener onTimeChangedListener;

    public TimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        hourPicker = addPicker(context, 23);
        minutePicker = addPicker(context, 59);
        secondPicker = addPicker(context, 59);
        setIs24HourView(DateFormat.is24HourFormat(context));
    }

    private NumberPicker addPicker(Context context, int maxValue) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setFormatter(value -> String.format(Locale.US, "%02d", value));
        picker.setOnValueChangedListener((view, oldValue, newValue) -> notifyTimeChanged());
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void notifyTimeChanged() {
        if (onTimeChangedListener != null) {
            onTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
        }
    }

    public void setIs24HourView(boolean is24HourView) {
        if (is24HourView) {
            hourPicker.setDisplayedValues(null);
        } else {
            // The hour wheel still holds 0-23; only its labels read 12 AM ... 11 PM.
            String[] labels = new String[24];
            for (int hour = 0; hour < 24; hour++) {
                labels[hour] = ((hour + 11) % 12 + 1) + (hour < 12 ? " AM" : " PM");
            }
            hourPicker.setDisplayedValues(labels);
        }
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    private void setValue(NumberPicker picker, int value) {
        if (picker.getValue() != value) {
            picker.setValue(value);
            notifyTimeChanged();
        }
    }

    public void setCurrentHour(int hour) {
        setValue(hourPicker, hour);
    }

    public void setCurrentMinute(int minute) {
        setValue(minutePicker, minute);
    }

    public void setCurrentSecond(int second) {
        setValue(secondPicker, second);
    }

    public int getCurrentHour() {
        return hourPicker.getValue();
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public int getCurrentSeconds() {
        return secondPicker.getValue();
    }
}

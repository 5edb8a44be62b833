package com.calneno.astrid.emergencyapp.presentation.widget;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker dialog that takes the month counted from 1, as Joda gives it. The picker itself,
 * and so the listener, still count months from 0.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

    public FixedHoloDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear - 1, dayOfMonth);
    }
}

package com.zalmelix.kgs_connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

/**
 * Dialog holding a SublimePicker built from the "SUBLIME_OPTIONS" argument. It hands the result
 * to the Callback and then closes itself, whether a date was set or the picker was cancelled.
 */
public class SublimePickerFragment extends DialogFragment
{


    // Global Variables
    protected Callback oCallback;


    public interface Callback
    {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }


    // Listeners
    protected SublimeListenerAdapter oListener = new SublimeListenerAdapter()
    {
        @Override
        public void onCancelled()
        {
            // The callback is not kept across recreation, so it may be missing after a rotation.
            if(oCallback != null)
            {
                oCallback.onCancelled();
            }
            dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker, SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule)
        {
            if(oCallback != null)
            {
                oCallback.onDateTimeRecurrenceSet(selectedDate, hourOfDay, minute, recurrenceOption, recurrenceRule);
            }
            dismiss();
        }
    };


    public SublimePickerFragment()
    {
    }

    public void setCallback(Callback callback)
    {
        this.oCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SublimePicker objPicker = new SublimePicker(inflater.getContext());
        SublimeOptions objOptions = getArguments().getParcelable("SUBLIME_OPTIONS");
        objPicker.initializePicker(objOptions, this.oListener);
        return objPicker;
    }
}

/*
 * Collects the driver's first name, last name and date of birth as one step of a registration
 * sequence whose position is kept in the persisted setting currentScreen. onShowing hides the
 * keyboard, inflates the layout, fills the fields from settings and wires the date picker and both
 * buttons. show resumes straight to the SIM step when the stored step is already past 4. Continue
 * stores and validates the entries before starting SenderThreadRegistration, and back rewinds the
 * stored step to 3 and returns to the company screen.
 */
package sk.zalmezo.tmt.ui.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Calendar;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.communication.SenderThreadRegistration;
import sk.zalmezo.tmt.ui.dialogs.DialogMessage;

public class ScreenRegistrationDriver extends Screen {

    @Override
    public void onShowing() {
        // Hides the soft keyboard still attached to the previously focused view before the layout
        // is replaced; any failure is only printed so the screen still opens.
        try {
            InputMethodManager imm = (InputMethodManager) ActivityTMT.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = ActivityTMT.getActivity().getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onShowing();
        ActivityTMT.getActivity().getSupportActionBar().hide();

        // The findViewById calls below run after setContent, so the ids resolve in this freshly
        // inflated layout.
        ActivityTMT.setContent(R.layout.screen_registration_driver);

        ((EditText) ActivityTMT.getActivity().findViewById(R.id.first_name)).setText(ApplicationTMT.getSettings().firstName.getValue());
        ((EditText) ActivityTMT.getActivity().findViewById(R.id.last_name)).setText(ApplicationTMT.getSettings().lastName.getValue());
        ((EditText) ActivityTMT.getActivity().findViewById(R.id.date_of_birth)).setText(ApplicationTMT.getSettings().dateOfBirth.getValue());


        ((ImageView) ActivityTMT.getActivity().findViewById(R.id.calendar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date unless the field already holds a date it can
                // read.
                Calendar calendar = Calendar.getInstance();
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);
                String dob = ((EditText) ActivityTMT.getActivity().findViewById(R.id.date_of_birth)).getText().toString();
                // Only text of the form d.m.yyyy, with one or two digit day and month, seeds the
                // picker; for example "5.3.1990" gives day 5, month index 2 and year 1990, because
                // Calendar and DatePickerDialog count months from 0.
                if (dob.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}")) {
                    String dobParts[] = dob.split("\\.");
                    day = Integer.valueOf(dobParts[0]);
                    month = Integer.valueOf(dobParts[1]) - 1;
                    year = Integer.valueOf(dobParts[2]);
                }
                // The chosen date is written back unpadded with a one-based month, so year 1990,
                // month index 2, day 5 becomes "5.3.1990", the same form the pattern above reads
                // back next time.
                DatePickerDialog dialog = new DatePickerDialog(ActivityTMT.getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        ((EditText) ActivityTMT.getActivity().findViewById(R.id.date_of_birth)).setText(dayOfMonth + "." + (month + 1) + "." + year);
                    }
                }, year, month, day);
                dialog.show();
            }
        });

        setContinue();
        setBack();
    }

    @Override
    public void show() {
        super.show();
        // When the stored step is past 4 this screen is passed through and the SIM screen shown at
        // once, so a restart lands on the furthest step reached.
        if (ApplicationTMT.getSettings().currentScreen.getValue() > 4) {
            new ScreenSimConfirmation().show();
        }
    }

    private void setContinue() {
        ((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue first acts as a "next field" key: if a focusable view lies below the
                // focused one it takes focus and nothing is submitted, so the form only goes
                // through from the last field or with nothing focused.
                View currentFocus = ActivityTMT.getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    View next = currentFocus.focusSearch(View.FOCUS_DOWN);
                    if (next != null) {
                        next.requestFocus();
                        return;
                    }
                }
                // All three values are stored and saved before validation, so rejected input is
                // still shown on the next visit.
                ApplicationTMT.getSettings().firstName.setValue(((EditText) ActivityTMT.getActivity().findViewById(R.id.first_name)).getText().toString());
                ApplicationTMT.getSettings().lastName.setValue(((EditText) ActivityTMT.getActivity().findViewById(R.id.last_name)).getText().toString());
                ApplicationTMT.getSettings().dateOfBirth.setValue(((EditText) ActivityTMT.getActivity().findViewById(R.id.date_of_birth)).getText().toString());
                ApplicationTMT.getSettings().save();
                if (ApplicationTMT.getSettings().firstName.getValue().trim().equals("")) {
                    new DialogMessage(ActivityTMT.getActivity().getString(R.string.first_name_must_be_entered)).show();
                    return;
                }
                if (ApplicationTMT.getSettings().lastName.getValue().trim().equals("")) {
                    new DialogMessage(ActivityTMT.getActivity().getString(R.string.last_name_must_be_entered)).show();
                    return;
                }
                // "1.1.2000" is 8 characters, the shortest date the pattern below accepts, so
                // anything shorter gets the "must be entered" message instead of "not valid".
                if (ApplicationTMT.getSettings().dateOfBirth.getValue().trim().length() < 8) {
                    new DialogMessage(ActivityTMT.getActivity().getString(R.string.date_of_birth_must_be_entered)).show();
                    return;
                }
                // Requires day 1 to 31 and month 1 to 12, each with an optional leading zero, and
                // a four-digit year, separated by dots.
                if (!ApplicationTMT.getSettings().dateOfBirth.getValue().matches("(0?[1-9]|[12]\\d|3[01])\\.(0?[1-9]|1[0-2])\\.\\d{4}")) {
                    new DialogMessage(ActivityTMT.getActivity().getString(R.string.date_of_birth_not_valid)).show();
                    return;
                }
                // The wait message stays open while SenderThreadRegistration runs off the UI
                // thread; ScreenSimConfirmation.onShowing begins with Dialog.hide, which closes it
                // when that screen opens.
                new DialogMessage(ActivityTMT.getActivity().getString(R.string.please_wait)).show();
                new SenderThreadRegistration().start();
            }
        });
    }

    private void setBack() {
        ((Button) ActivityTMT.getActivity().findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The stored step is set to 3 and saved before the company screen is shown, so the
        // persisted position matches the screen on display.
        ApplicationTMT.getSettings().currentScreen.setValue(3);
        ApplicationTMT.getSettings().save();
        new ScreenRegistrationCompany().show();
    }

}

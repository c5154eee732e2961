/*
 * Lets the driver enter the vehicle registration with server-backed autocomplete, plus the VIN and
 * an optional trailer registration, as step 7 of the stored screen sequence or when reached from
 * the main screen. onShowing builds the shared autocomplete, restricts the registration fields to
 * upper-case letters and digits and fills every field from settings. Continue saves all three
 * values, requires the registration and VIN, starts SenderThreadVehicleSelection and moves on to
 * the logging-in screen straight away. The returnToMain flag changes where show forwards and where
 * back leads.
 */
package sk.zalmezo.tmt.ui.screens;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import sk.zalmezo.framework.ui.Dialog;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.autocomplete.AdapterEcv;
import sk.zalmezo.tmt.autocomplete.DelayAutoCompleteTextView;
import sk.zalmezo.tmt.communication.SenderThreadVehicleSelection;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.ui.components.AutoComplete;
import sk.zalmezo.tmt.ui.dialogs.DialogMessage;

public class ScreenVehicleSelection extends Screen {

    /**
     * True when the screen is opened from the main screen: show then never forwards to logging in
     * and back returns to ScreenMain without touching the stored step.
     */
    boolean returnToMain = false;

    public ScreenVehicleSelection() {
    }

    public ScreenVehicleSelection(boolean returnToMain) {
        this.returnToMain = returnToMain;
    }

    @Override
    public void onShowing() {
        Dialog.hide();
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

        ActivityTMT.setContent(R.layout.screen_vehicle_selection);
        setContinue();
        setBack();

        // The static ecvs is rebuilt on every onShowing and read again by the continue listener,
        // so it always refers to the autocomplete of the screen currently showing.
        ecvs = new AutoComplete();
        ecvs.setAdapter(new AdapterEcv(ActivityTMT.getActivity()));
        ecvs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion stores it as the value and copies the item's ic field into
                // the VIN box.
                PickerItem selected = (PickerItem) parent.getItemAtPosition(position);
                ecvs.setValue(selected);
                ((EditText) ActivityTMT.getActivity().findViewById(R.id.vehicle_vin)).setText(selected.ic);
            }
        });
        ecvs.setEditable(true);
        // Starts from the saved registration, used as both the name and the alias of the item.
        ecvs.setValue(new PickerItem(ApplicationTMT.getSettings().vehicleRn.getValue(), ApplicationTMT.getSettings().vehicleRn.getValue()));
        ecvs.getView((LinearLayout) ActivityTMT.getActivity().findViewById(R.id.vehicleRnHolder));


        // Allows an insertion only when all of it is A-Z or 0-9, otherwise drops the whole
        // inserted text, while an empty source, as in a deletion, passes; placed after
        // InputFilter.AllCaps, so typed "ab1" is first upper-cased to "AB1" and then accepted,
        // while "AB-1" is dropped entirely.
        InputFilter alphanumeric = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[A-Z0-9]+")) {
                    return source;
                }
                return "";
            }
        };

        ((DelayAutoCompleteTextView) ActivityTMT.getActivity().findViewById(R.id.field)).setInputType(InputType.TYPE_CLASS_TEXT);
        ((DelayAutoCompleteTextView) ActivityTMT.getActivity().findViewById(R.id.field)).setFilters(new InputFilter[] {
                new InputFilter.AllCaps(), alphanumeric
        });

        ((EditText) ActivityTMT.getActivity().findViewById(R.id.vehicle_vin)).setText(ApplicationTMT.getSettings().vehicleVin.getValue());
        ((EditText) ActivityTMT.getActivity().findViewById(R.id.vehicle_vin)).setFilters(new InputFilter[] {
                new InputFilter.AllCaps()
        });
        ((EditText) ActivityTMT.getActivity().findViewById(R.id.trailer_rn)).setText(ApplicationTMT.getSettings().trailerRn.getValue());
        ((EditText) ActivityTMT.getActivity().findViewById(R.id.trailer_rn)).setFilters(new InputFilter[] {
                new InputFilter.AllCaps(), alphanumeric
        });

        // Logs the saved registration the autocomplete was seeded with.
        Logger.log("Vehicle rn : " + ApplicationTMT.getSettings().vehicleRn.getValue());
    }

    public static AutoComplete ecvs;

    @Override
    public void show() {
        super.show();
        // Forwards to logging in on resume past step 7, but never when the screen was opened from
        // the main screen.
        if (ApplicationTMT.getSettings().currentScreen.getValue() > 7 && !returnToMain) {
            new ScreenLoggingIn().show();
        }
    }

    private void setContinue() {
        ((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentFocus = ActivityTMT.getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    View next = currentFocus.focusSearch(View.FOCUS_DOWN);
                    if (next != null) {
                        next.requestFocus();
                        return;
                    }
                }
                // The registration comes from the autocomplete's current value name, not from the
                // raw text field; VIN and trailer are read as typed.
                ApplicationTMT.getSettings().vehicleRn.setValue(ecvs.getValue().getName());
                ApplicationTMT.getSettings().vehicleVin.setValue(((EditText) ActivityTMT.getActivity().findViewById(R.id.vehicle_vin)).getText().toString());
                ApplicationTMT.getSettings().trailerRn.setValue(((EditText) ActivityTMT.getActivity().findViewById(R.id.trailer_rn)).getText().toString());
                ApplicationTMT.getSettings().save();
                // Only registration and VIN are required; an empty trailer registration is saved
                // and accepted.
                if (ApplicationTMT.getSettings().vehicleRn.getValue().trim().equals("")) {
                    new DialogMessage(ActivityTMT.getActivity().getString(R.string.vehicle_rn_must_be_entered)).show();
                    return;
                }
                if (ApplicationTMT.getSettings().vehicleVin.getValue().trim().equals("")) {
                    new DialogMessage(ActivityTMT.getActivity().getString(R.string.vehicle_vin_must_be_entered)).show();
                    return;
                }
                // No wait dialog here: the logging-in screen is shown right away while
                // SenderThreadVehicleSelection runs in the background.
                new SenderThreadVehicleSelection().start();
                new ScreenLoggingIn().show();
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
        // From the main screen back returns there without changing the stored step; otherwise step
        // 6 is saved and the code screen reopened.
        if (returnToMain) {
            new ScreenMain().show();
        } else {
            ApplicationTMT.getSettings().currentScreen.setValue(6);
            ApplicationTMT.getSettings().save();
            new ScreenSimConfirmationCode().show();
        }
    }

}

/*
 * Asks for the phone number of the SIM in the device, checks it for the selected country and sends
 * it for confirmation, as step 5 of the stored screen sequence. onShowing builds a three-country
 * spinner whose selection sets the dial prefix label and pre-fills the number field with the saved
 * number minus its prefix. show either skips ahead to the code screen or, with phone-state access,
 * records the SIM's CCID. Continue parses the number with libphonenumber for the selected region;
 * a valid number is saved in international form and SenderThreadSimConfirmation is started. The
 * two static spinner helpers fill a spinner with PickerItem names and select an item by alias.
 */
package sk.zalmezo.tmt.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

import sk.zalmezo.framework.helpers.Devicer;
import sk.zalmezo.framework.helpers.Logger;
import sk.zalmezo.framework.helpers.RuntimePermissionUtils;
import sk.zalmezo.framework.ui.Dialog;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.communication.SenderThreadSimConfirmation;
import sk.zalmezo.tmt.helpers.Utils;
import sk.zalmezo.tmt.ui.dialogs.DialogMessage;

public class ScreenSimConfirmation extends Screen {

    @Override
    public void onShowing() {
        // Closes any dialog still open, such as the wait message the driver screen shows before
        // moving here.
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

        ActivityTMT.setContent(R.layout.screen_sim_confirmation);

        // Each item pairs a localized display name with a two-letter alias; the alias sets the
        // prefix label and is the region handed to the phone-number parser.
        ArrayList<PickerItem> countries = new ArrayList<>();
        countries.add(new PickerItem(ActivityTMT.getActivity().getString(R.string.country_sk), "SK"));
        countries.add(new PickerItem(ActivityTMT.getActivity().getString(R.string.country_cz), "CZ"));
        countries.add(new PickerItem(ActivityTMT.getActivity().getString(R.string.country_hu), "HU"));
        Spinner countrySpinner = (Spinner) ActivityTMT.getActivity().findViewById(R.id.country);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the selected alias to its dial prefix; an alias outside the three listed
                // keeps the default "+421".
                String text = ((PickerItem)parent.getItemAtPosition(position)).getAlias();
                String cc = "+421";
                if(text.equals("SK")){cc ="+421";}
                else if(text.equals("CZ")){cc ="+420";}
                else if(text.equals("HU")){cc ="+36";}
                ((TextView) ActivityTMT.getActivity().findViewById(R.id.text__country_coude)).setText(cc);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The listener is registered before the adapter and selection are set, so it is already in
        // place when the initial selection is reported and fills the prefix label.
        setSpinnerOptions(countrySpinner, countries);
        // The spinner always starts on SK, whichever prefix the saved number carried.
        setSpinnerValue(countrySpinner, "SK", countries);

        ((EditText) ActivityTMT.getActivity().findViewById(R.id.sim_number)).setInputType(InputType.TYPE_CLASS_PHONE);
        // Removes whichever of the three prefixes the saved number contains so only the national
        // digits are edited; a saved "+36..." number shows without "+36".
        String myNumber = ApplicationTMT.getSettings().simNumber.getValue().replace("+421","").replace("+420","").replace("+36","");
        ((EditText) ActivityTMT.getActivity().findViewById(R.id.sim_number)).setText(myNumber);


        setContinue();
        setBack();
    }

    @Override
    public void show() {
        super.show();
        // Past step 5 the code screen is shown at once; otherwise, when
        // checkReadPhoneStatePermission returns true, the SIM's CCID is read through Devicer and
        // saved.
        if (ApplicationTMT.getSettings().currentScreen.getValue() > 5) {
            new ScreenSimConfirmationCode().show();
        } else {
            if (RuntimePermissionUtils.checkReadPhoneStatePermission(ActivityTMT.getActivity())) {
                ApplicationTMT.getSettings().simCcid.setValue(Devicer.getCcid());
                ApplicationTMT.getSettings().save();
            }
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
                // Without phone-state permission nothing is parsed or saved;
                // Utils.checkAllTMTWithBackgroundPermissions is called instead and continue has to
                // be pressed again.
                if (RuntimePermissionUtils.isReadPhoneStateGranted(ActivityTMT.getActivity())) {
                    String country = ((PickerItem)((Spinner) ActivityTMT.getActivity().findViewById(R.id.country)).getSelectedItem()).getAlias();
                    String number = ((EditText) ActivityTMT.getActivity().findViewById(R.id.sim_number)).getText().toString();
                    Logger.log("Country : " + country);
                    Logger.log("Number : " + number);
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber pn = null;
                    try {
                        // A parse exception is swallowed and leaves pn null, which the check below
                        // handles the same way as an invalid number.
                        pn = phoneUtil.parse(number, country);
                    } catch (Exception e) {
                    }
                    Logger.log("Phone Number : " + pn);
                    // The number must be valid for the selected country itself; on failure the
                    // saved number is cleared so an earlier valid value does not survive.
                    if(pn==null || !phoneUtil.isValidNumberForRegion(pn, country)){
                        ApplicationTMT.getSettings().simNumber.setValue("");
                        ApplicationTMT.getSettings().save();
                        new DialogMessage(ActivityTMT.getActivity().getString(R.string.wrong_number)).show();
                    }else{
                        // INTERNATIONAL format with spaces removed gives a plus sign, country code
                        // and national digits in one string, so a Slovak number typed with a
                        // leading 0 is stored as "+421" followed by the digits without that 0.
                        ApplicationTMT.getSettings().simNumber.setValue(phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replace(" ", ""));
                        ApplicationTMT.getSettings().save();
                        new DialogMessage(ActivityTMT.getActivity().getString(R.string.please_wait)).show();
                        new SenderThreadSimConfirmation().start();
                    }
                }else{
                    Utils.checkAllTMTWithBackgroundPermissions(ActivityTMT.getActivity(), null);
                }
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
        // Going back stores step 4 and reopens the driver screen, whose show method does not
        // forward again because the step is no longer past 4.
        ApplicationTMT.getSettings().currentScreen.setValue(4);
        ApplicationTMT.getSettings().save();
        new ScreenRegistrationDriver().show();
    }

    /**
     * Both the closed view and each drop-down row are inflated fresh from component_picker_layout,
     * without reusing convertView, and show the name of the item at that position in the options
     * list the adapter was given.
     */
    public static void setSpinnerOptions(Spinner spinner, final ArrayList<PickerItem> options) {
        ArrayAdapter<PickerItem> optionsAdapter = new ArrayAdapter<PickerItem>(ActivityTMT.getActivity(), R.layout.component_picker_layout, options) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) ActivityTMT.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rawView = inflater.inflate(R.layout.component_picker_layout, parent, false);
                ((TextView) rawView.findViewById(R.id.text)).setText((options.get(position).getName()));
                return rawView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) ApplicationTMT.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rawView = inflater.inflate(R.layout.component_picker_layout, parent, false);
                ((TextView) rawView.findViewById(R.id.text)).setText((options.get(position).getName()));
                return rawView;
            }
        };
        optionsAdapter.setDropDownViewResource(R.layout.component_picker_layout);
        spinner.setAdapter(optionsAdapter);
    }

    /**
     * Selects the first option whose alias equals the given one; when none matches, position 0 is
     * selected, and a null spinner or alias leaves the spinner unchanged.
     */
    public static void setSpinnerValue(Spinner spinner, String alias, ArrayList<PickerItem> options) {
        PickerItem item = null;
        for (PickerItem i : options) {
            if (i.getAlias().equals(alias)) {
                item = i;
                break;
            }
        }
        if (spinner == null || alias == null) {
            return;
        }
        if (item == null) {
            spinner.setSelection(0);
        } else {
            // getPosition looks the matched item up in the spinner's adapter, which is expected to
            // be the ArrayAdapter set by setSpinnerOptions over the same list.
            spinner.setSelection(((ArrayAdapter<PickerItem>) spinner.getAdapter()).getPosition(item));
        }
    }

}

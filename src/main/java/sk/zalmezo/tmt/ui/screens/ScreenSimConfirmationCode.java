/*
 * Takes the confirmation code for the SIM number as step 6 of the stored screen sequence and hands
 * it to SenderThreadSimConfirmationCode. onShowing closes open dialogs, hides the keyboard and
 * pre-fills the field with any saved code. show skips ahead to vehicle selection when the stored
 * step is past 6, continue accepts only a six-character code, and back returns to the SIM screen
 * with the step set to 5.
 */
package sk.zalmezo.tmt.ui.screens;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import sk.zalmezo.framework.ui.Dialog;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.communication.SenderThreadSimConfirmationCode;
import sk.zalmezo.tmt.ui.dialogs.DialogMessage;

public class ScreenSimConfirmationCode extends Screen {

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

        ActivityTMT.setContent(R.layout.screen_sim_confirmation_code);

        ((EditText) ActivityTMT.getActivity().findViewById(R.id.confirmation_code)).setText(ApplicationTMT.getSettings().simConfirmationCode.getValue());
        setContinue();
        setBack();
    }

    @Override
    public void show() {
        super.show();
        // On resume past step 6 this screen is passed through to vehicle selection.
        if (ApplicationTMT.getSettings().currentScreen.getValue() > 6) {
            new ScreenVehicleSelection().show();
        }
    }

    private void setContinue() {
        ((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the other steps, continue first moves focus to the next field below and
                // only submits when none is left.
                View currentFocus = ActivityTMT.getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    View next = currentFocus.focusSearch(View.FOCUS_DOWN);
                    if (next != null) {
                        next.requestFocus();
                        return;
                    }
                }
                String code = ((EditText) ActivityTMT.getActivity().findViewById(R.id.confirmation_code)).getText().toString();
                // Only the length is checked: any six characters pass here, and anything else is
                // rejected without being saved.
                if (code.length() != 6) {
                    new DialogMessage(ActivityTMT.getActivity().getString(R.string.wrong_code)).show();
                    return;
                }
                // Unlike the driver screen, the code is stored only after it passes the length
                // check.
                ApplicationTMT.getSettings().simConfirmationCode.setValue(code);
                ApplicationTMT.getSettings().save();
                new DialogMessage(ActivityTMT.getActivity().getString(R.string.please_wait)).show();
                new SenderThreadSimConfirmationCode().start();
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
        // Going back stores step 5 and reopens the SIM screen, which then stays put instead of
        // forwarding to this one.
        ApplicationTMT.getSettings().currentScreen.setValue(5);
        ApplicationTMT.getSettings().save();
        new ScreenSimConfirmation().show();
    }

}

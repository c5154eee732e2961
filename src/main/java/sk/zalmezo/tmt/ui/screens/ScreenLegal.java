/*
 * Legal consent screen in first-run setup, between the language screen and company registration. A
 * checkbox mirrors the saved legalAccepted flag, and the continue button is enabled only while the
 * box is checked. Continue saves the flag and runs a permission check, whose callback saves
 * progress 3 and opens company registration. Back saves progress 1 and returns to the language
 * screen, and show() skips ahead when saved progress is past 2.
 */
package sk.zalmezo.tmt.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.Utils;

public class ScreenLegal extends Screen
{
	@Override
	public void onShowing()
	{
		// Hides the soft keyboard of the focused view; a failure is printed and setup continues.
		try
		{
			InputMethodManager inputManager = (InputMethodManager) ActivityTMT.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			View view = ActivityTMT.getActivity().getCurrentFocus();

			if (view != null)
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onShowing();

		ActivityTMT.getActivity().getSupportActionBar().hide();

		ActivityTMT.setContent(R.layout.screen_legal);

		((CheckBox) ActivityTMT.getActivity().findViewById(R.id.checkbox_legal)).setChecked(ApplicationTMT.getSettings().legalAccepted.getValue());

		((CheckBox) ActivityTMT.getActivity().findViewById(R.id.checkbox_legal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// An enabled continue button gets black text, and a disabled one gets light gray
				// text.
				if (isChecked)
				{
					((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setEnabled(true);
					((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setTextColor(Color.BLACK);
				}
				else
				{
					((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setEnabled(false);
					((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setTextColor(ContextCompat.getColor(ActivityTMT.getActivity(), R.color.lightgray));
				}
			}
		});

		// setChecked ran before the listener was attached, so the listener did not fire; this
		// block sets the initial button state the same way the listener does.
		if (((CheckBox) ActivityTMT.getActivity().findViewById(R.id.checkbox_legal)).isChecked())
		{
			((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setEnabled(true);
			((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setTextColor(Color.BLACK);
		}
		else
		{
			((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setEnabled(false);
			((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setTextColor(ContextCompat.getColor(ActivityTMT.getActivity(), R.color.lightgray));
		}

		setContinue();
		setBack();

		setLogo();
	}

	@Override
	public void show()
	{
		super.show();

		// With progress 3 or more, for example when the app starts again, the screen passes
		// straight on to company registration.
		if (ApplicationTMT.getSettings().currentScreen.getValue() > 2)
			new ScreenRegistrationCompany().show();
	}

	private void setContinue()
	{
		((Button) ActivityTMT.getActivity().findViewById(R.id.button_continue)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ApplicationTMT.getSettings().legalAccepted.setValue(((CheckBox) ActivityTMT.getActivity().findViewById(R.id.checkbox_legal)).isChecked());
				ApplicationTMT.getSettings().save();

				Logger.log("Checked : " + ApplicationTMT.getSettings().legalAccepted.getValue());

				// An unchecked box stops here, though the button is normally disabled then; the
				// flag is still saved as false.
				if (!ApplicationTMT.getSettings().legalAccepted.getValue())
					return;

				// Progress moves to 3 only inside the callback given to the permission check.
				// Until then it stays 2, so the language screen's show() still leads back to this
				// screen.
				Utils.checkAllTMTWithBackgroundPermissions(ActivityTMT.getActivity(), () ->
				{
					ApplicationTMT.getSettings().currentScreen.setValue(3);
					ApplicationTMT.getSettings().save();
					new ScreenRegistrationCompany().show();
				});
			}
		});
	}

	private void setBack()
	{
		((Button) ActivityTMT.getActivity().findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// Progress 1 stops the new language screen, built with returnToMain false, from skipping
		// straight back here.
		ApplicationTMT.getSettings().currentScreen.setValue(1);
		ApplicationTMT.getSettings().save();
		new ScreenLanguages().show();
	}

	private void setLogo()
	{
		((TextView) ActivityTMT.getActivity().findViewById(R.id.text_link)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDispecer();
			}
		});
	}

	/**
	 * Static, so other screens can call it; opens a web page in whichever app handles ACTION_VIEW,
	 * and a failure to start it, such as no handler, is printed and ignored.
	 */
	public static void showDispecer()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor.example"));
			ActivityTMT.getActivity().startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

/*
 * Language picker screen, used either in first-run setup or, with returnToMain true, from the main
 * screen. Each button passes a language code to setLanguage, which applies it to the application
 * context, saves it and moves on. The saved currentScreen setting acts as setup progress. show()
 * skips straight to the legal screen when progress is past 1, and picking a language during setup
 * saves 2 before opening that screen.
 */
package sk.zalmezo.tmt.ui.screens;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.helpers.ZalmezoContextWrapper;

public class ScreenLanguages extends Screen
{
	/**
	 * False means the first-run flow, where choosing goes to the legal screen and back exits the
	 * activity. True means that choosing or going back returns to the main screen.
	 */
	boolean returnToMain;

	public ScreenLanguages()
	{
		returnToMain = false;
	}

	public ScreenLanguages(boolean returnToMain)
	{
		this.returnToMain = returnToMain;
	}

	@Override
	public void onShowing()
	{
		// Hides the soft keyboard of whichever view has focus; any failure is printed and the
		// screen is still shown.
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

		ActivityTMT.setContent(R.layout.screen_languages);

		setLanguageEnglish();
		setLanguageSlovak();
		setLanguageCzech();
		setLanguageHungarian();
		setLanguageItalian();
		setLanguageBulgarian();
	}

	@Override
	public void show()
	{
		super.show();

		// When progress is 2 or more in the setup flow, the saved language is reapplied before
		// skipping ahead, because no button press will set it. ScreenLegal.show() may skip further
		// in turn.
		if (!returnToMain && ApplicationTMT.getSettings().currentScreen.getValue() > 1)
		{
			ZalmezoContextWrapper.wrap(ApplicationTMT.getApplication(), ApplicationTMT.getSettings().language.getValue());

			new ScreenLegal().show();
		}
	}

	private void setLanguageEnglish()
	{
		((TextView) ActivityTMT.getActivity().findViewById(R.id.button_english)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLanguage("en");
			}
		});
	}

	private void setLanguageSlovak()
	{
		((TextView) ActivityTMT.getActivity().findViewById(R.id.button_slovak)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLanguage("sk");
			}
		});
	}

	private void setLanguageCzech()
	{
		((TextView) ActivityTMT.getActivity().findViewById(R.id.button_czech)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLanguage("cs");
			}
		});
	}

	private void setLanguageItalian()
	{
		((TextView) ActivityTMT.getActivity().findViewById(R.id.button_italian)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLanguage("it");
			}
		});
	}

	private void setLanguageHungarian()
	{
		((TextView) ActivityTMT.getActivity().findViewById(R.id.button_hungar)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLanguage("hu");
			}
		});
	}

	private void setLanguageBulgarian()
	{
		((TextView) ActivityTMT.getActivity().findViewById(R.id.button_bulgar)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLanguage("bg");
			}
		});
	}

	private void setLanguage(String language)
	{
		ZalmezoContextWrapper.wrap(ApplicationTMT.getApplication(), language);
		ApplicationTMT.getSettings().language.setValue(language);
		ApplicationTMT.getSettings().save();

		if (returnToMain)
		{
			// From API 25, progress is set to 8 and saved before the activity is recreated; older
			// versions open the main screen directly.
			if (Build.VERSION.SDK_INT >= 25)
			{
				ApplicationTMT.getSettings().currentScreen.setValue(8);
				ApplicationTMT.getSettings().save();
				ActivityTMT.getActivity().recreate();
			}
			else
			{
				new ScreenMain().show();
			}
		}
		else
		{
			// Saving 2 before showing the legal screen makes the next show() of this screen skip
			// ahead.
			ApplicationTMT.getSettings().currentScreen.setValue(2);
			ApplicationTMT.getSettings().save();
			new ScreenLegal().show();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		if (returnToMain)
			new ScreenMain().show();
		else
			ActivityTMT.getActivity().finish();
	}
}

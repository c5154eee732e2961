/*
 * Second registration step, which collects the company name, company number and VAT number with
 * its country. onShowing hides the keyboard, sets the layout, fills a three-country spinner,
 * restores the saved values and builds a company autocomplete whose selection fills in the number
 * fields. show skips straight to the driver screen once the stored step is above 3. The continue
 * button first moves focus to the next field and only on the last field saves, checks the VAT
 * length for the country and the required fields, then stores step 4. Back stores step 2 and opens
 * the language screen.
 */
package sk.zalmezo.tmt.ui.screens;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import sk.zalmezo.framework.fcm.Fcm;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.autocomplete.AdapterCompanies;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.ui.components.AutoComplete;
import sk.zalmezo.tmt.ui.dialogs.DialogMessage;

public class ScreenRegistrationCompany extends Screen
{
	@Override
	public void onShowing()
	{
		try{
			//hide the soft keyboard if something has focus
			InputMethodManager imm = (InputMethodManager)ActivityTMT.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			View v=ActivityTMT.getActivity().getCurrentFocus();
			if(v!=null){
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onShowing();

		// This layout is shown without the action bar.
		ActivityTMT.getActivity().getSupportActionBar().hide();
		
		ActivityTMT.setContent(R.layout.screen_registration_company);

		setContinue();
		setBack();

		// Each item's alias is the country code, which is later stored as the first two characters
		// of the VAT number.
		final ArrayList<PickerItem> countries = new ArrayList<PickerItem>();
		countries.add(new PickerItem(ActivityTMT.getActivity().getString(R.string.country_sk),"SK"));
		countries.add(new PickerItem(ActivityTMT.getActivity().getString(R.string.country_cz),"CZ"));
		countries.add(new PickerItem(ActivityTMT.getActivity().getString(R.string.country_hu),"HU"));
		
		final Spinner country = (Spinner)ActivityTMT.getActivity().findViewById(R.id.country);	
		// Choosing a country shows its code next to the VAT field and saves it to companyCountry
		// at once, not only on continue.
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					PickerItem pi=(PickerItem)parent.getItemAtPosition(position);
					String alias=pi.getAlias(); 
					((TextView)ActivityTMT.getActivity().findViewById(R.id.text_ic_dph_country)).setText(alias  );
					ApplicationTMT.getSettings().companyCountry.setValue(alias); 
					ApplicationTMT.getSettings().save();
				}	
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{}
			});
			
		// The spinner is filled first and then set to the saved country, matched against the same
		// list.
		ScreenSimConfirmation.setSpinnerOptions(country,countries);
		ScreenSimConfirmation.setSpinnerValue(country,ApplicationTMT.getSettings().companyCountry.getValue(),countries);										  

						
		companies = new AutoComplete();
		companies.setAdapter(new AdapterCompanies(ActivityTMT.getActivity()));
		companies.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					PickerItem item=(PickerItem)parent.getItemAtPosition(position);
					companies.setValue(item);
					
					String icdph=item.icdph;
					// The first two characters are the country and the rest is the number. For
					// example, "CZ12345678" gives "CZ" and "12345678". replace() strips every
					// occurrence of the code, not only the leading one. A VAT number shorter than
					// two characters has no country code.
					String countryCode=icdph.length()<2?"":icdph.substring(0,2);
					String ic=icdph.replace(countryCode,"");
					
					// Picking a company from the suggestions switches the country spinner to match
					// the company's VAT prefix.
					ScreenSimConfirmation.setSpinnerValue(country,countryCode,countries);	
					((EditText)ActivityTMT.getActivity().findViewById(R.id.ico)).setText(item.ic);
					((EditText)ActivityTMT.getActivity().findViewById(R.id.ic_dph)).setText(ic);
				}
				
			});
		companies.setEditable(true);	
		// The saved company name is restored as both the shown text and the alias, which is what
		// the continue handler stores as the company.
		companies.setValue(new PickerItem(ApplicationTMT.getSettings().company.getValue(),ApplicationTMT.getSettings().company.getValue()));			
		companies.getView((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.companyHolder));
		
		
				
		// The stored VAT number carries its country prefix; "SK1234567890" gives code "SK" and the
		// field shows "1234567890".
		String ic=ApplicationTMT.getSettings().icDph.getValue();
		// The prefix the stored value was saved with; the country may have changed since.
		String code=ic.length()<2?"":ic.substring(0,2);
		
		String icWithoutCode = ic.replace(code,"");
		((EditText)ActivityTMT.getActivity().findViewById(R.id.ico)).setText(ApplicationTMT.getSettings().ico.getValue());
		((EditText)ActivityTMT.getActivity().findViewById(R.id.ic_dph)).setText(icWithoutCode);
		
		
	}
	
	public void show()
	{
		super.show();
		// Once past step 3 this screen is skipped. Otherwise it starts communication with
		// ALLWAYS_CONNECTED and checks Fcm.
		if(ApplicationTMT.getSettings().currentScreen.getValue()>3){
			new ScreenRegistrationDriver().show();
		}else{
			Communicator.connectionType=Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED;
			Communicator.wishToProcessCommunication();
			Fcm.checkFcm();
		}
	}
	
	/**
	 * Static so the continue handler can read the chosen company.
	 */
	public static AutoComplete companies;
	
	private void setContinue()
	{
		Button button=(Button)ActivityTMT.getActivity().findViewById(R.id.button_continue);
		button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View clicked)
				{
					
					// Continue first acts as "next field": while a focusable view lies below the
					// current one, it only moves focus there. Saving and checking happen only when
					// no such view exists.
					View view  = ActivityTMT.getActivity().getCurrentFocus();
					if(view!=null){
						view  = view.focusSearch(View.FOCUS_DOWN);
						if(view!=null){
							view.requestFocus();
							return;
						}
					}
					
					PickerItem pi=(PickerItem)((Spinner)ActivityTMT.getActivity().findViewById(R.id.country)).getSelectedItem();
					String alias=pi.getAlias();
					
					ApplicationTMT.getSettings().company.setValue(companies.getValue().getAlias());
					ApplicationTMT.getSettings().ico.setValue(((EditText)ActivityTMT.getActivity().findViewById(R.id.ico)).getText().toString());
					// The stored VAT number is the country alias followed by the typed digits, and
					// it is saved before the checks below run.
					ApplicationTMT.getSettings().icDph.setValue(alias+((EditText)ActivityTMT.getActivity().findViewById(R.id.ic_dph)).getText().toString());
					
					ApplicationTMT.getSettings().save();
					
					
					String ic=ApplicationTMT.getSettings().icDph.getValue();
										
					// The lengths include the two-letter prefix, so SK needs 10 digits, CZ needs 8
					// to 10 digits and HU needs 8 digits. Any other alias skips the length check.
					if(alias.equals("SK")){
						if(ic.length()!=12){
							new DialogMessage(ActivityTMT.getActivity().getString(R.string.ic_dph_not_valid)).show();
							return;
						}
					}else if(alias.equals("CZ")){
						if(ic.length()!=12 && ic.length()!=11 && ic.length()!=10){
							new DialogMessage(ActivityTMT.getActivity().getString(R.string.ic_dph_not_valid)).show();
							return;
						}
					}else if(alias.equals("HU")){
						if(ic.length()!=10){
							new DialogMessage(ActivityTMT.getActivity().getString(R.string.ic_dph_not_valid)).show();
							return;
						}
					}
					
					// Only the first empty field in this order is reported, and the step moves
					// forward only when all three are filled.
					if(ApplicationTMT.getSettings().company.getValue().trim().equals("")){
						new DialogMessage(ActivityTMT.getActivity().getString(R.string.company_must_be_entered)).show();
					}else  if(ApplicationTMT.getSettings().ico.getValue().trim().equals("")){
						new DialogMessage(ActivityTMT.getActivity().getString(R.string.ico_must_be_entered)).show();
					}else  if(ApplicationTMT.getSettings().icDph.getValue().trim().equals("")){
						new DialogMessage(ActivityTMT.getActivity().getString(R.string.ic_dph_must_be_entered)).show();
					}else{
						// Storing 4 makes later calls to show skip this screen and go straight to
						// the driver screen.
						ApplicationTMT.getSettings().currentScreen.setValue(4);
						ApplicationTMT.getSettings().save();
						new ScreenRegistrationDriver().show();
					}
					
				}
			});	
	}
	
	
	private void setBack()
	{
		Button button=(Button)ActivityTMT.getActivity().findViewById(R.id.button_back);
		button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View clicked)
				{
					onBackPressed();
				}
			});
	}

	/**
	 * Moves the stored step back to 2 before opening the language screen, so that screen is the
	 * one resumed.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		ApplicationTMT.getSettings().currentScreen.setValue(2);
		ApplicationTMT.getSettings().save();
		new ScreenLanguages().show();
	}
}

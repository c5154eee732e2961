/*
 * Shows a dialog where the driver enters vehicle registration, VIN and trailer registration, each
 * prefilled from settings. The registration field is an AutoComplete held in a static field that
 * the click handlers share, and picking a suggestion also fills the VIN. Continue stores all three
 * values in settings. It then requires a non-empty registration and VIN before it starts a sender
 * thread, clears the destinations and opens the main screen.
 */
package sk.zalmezo.tmt.ui.dialogs;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import sk.zalmezo.framework.ui.Dialog;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.autocomplete.AdapterEcv;
import sk.zalmezo.tmt.autocomplete.DelayAutoCompleteTextView;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.communication.SenderThreadVehicleSelection;
import sk.zalmezo.tmt.ui.components.AutoComplete;
import sk.zalmezo.tmt.ui.screens.ScreenMain;

public class DialogVehicleSelection extends Dialog
{
	public static AutoComplete ecvs;

	@Override
	public void onShowing()
	{
		// Communication is set to the always-connected type and asked to run before the dialog
		// content is built.
		Communicator.connectionType = Communicator.CONNECTION_TYPE_ALLWAYS_CONNECTED;
		Communicator.wishToProcessCommunication();

		super.onShowing();

		dialog.setContentView(R.layout.dialog_vehicle_selection);

		// The continue listener only needs the layout set above; it reads ecvs at click time,
		// after ecvs has been assigned below.
		setContinue();

		ecvs = new AutoComplete();
		ecvs.setEditable(true);
		ecvs.setValue(new PickerItem(ApplicationTMT.getSettings().vehicleRn.getValue(), ApplicationTMT.getSettings().vehicleRn.getValue()));
		// The component's view must be inflated into the holder before the adapter is set and
		// before R.id.field is looked up on the dialog below.
		ecvs.getView((LinearLayout) dialog.findViewById(R.id.vehicleRnHolder));

		ecvs.setAdapter(new AdapterEcv(ActivityTMT.getActivity()));

		ecvs.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The picked item replaces the held value, so later typing edits that item and
				// continue stores its name. Its ic field goes into the VIN box.
				PickerItem item = (PickerItem) parent.getItemAtPosition(position);

				ecvs.setValue(item);

				((EditText) dialog.findViewById(R.id.vehicle_vin)).setText(item.ic);
			}
		});

		// Used for the vehicle and trailer registration fields; the VIN field gets only AllCaps,
		// so it accepts any characters, upper-cased.
		InputFilter filter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend)
			{
				// Deletions arrive as an empty source and pass. AllCaps comes first in each
				// filters array, so typed "ab1" reaches this filter as "AB1" and passes. "AB-1" or
				// "A B" fails the pattern as a whole, so the entire inserted chunk is dropped.
				if (src.equals("")) //for backspace
					return src;

				if (src.toString().matches("[A-Z0-9]+")) // for all other keys
					return src;
				else
					return "";
			}
		};


		((DelayAutoCompleteTextView) dialog.findViewById(R.id.field)).setInputType(InputType.TYPE_CLASS_TEXT);
		((DelayAutoCompleteTextView) dialog.findViewById(R.id.field)).setFilters(new InputFilter[]{new InputFilter.AllCaps(),filter});


		((EditText) dialog.findViewById(R.id.vehicle_vin)).setText(ApplicationTMT.getSettings().vehicleVin.getValue());
		((EditText) dialog.findViewById(R.id.vehicle_vin)).setFilters(new InputFilter[]{new InputFilter.AllCaps()});


		((EditText) dialog.findViewById(R.id.trailer_rn)).setText(ApplicationTMT.getSettings().trailerRn.getValue());
		((EditText) dialog.findViewById(R.id.trailer_rn)).setFilters(new InputFilter[]{new InputFilter.AllCaps(),filter});

		((EditText) dialog.findViewById(R.id.trailer_rn)).setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Enter or Done acts as the continue button, with its storing and checks.
				// Returning false keeps the default handling too.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
				{
					dialog.findViewById(R.id.button_continue).performClick();
				}
				return false;
			}
		});

	}

	private void setContinue()
	{
		((Button) dialog.findViewById(R.id.button_continue)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Values are saved before they are checked, so a rejected empty entry still stays
				// in settings. Registration is checked first, and each failure shows one message
				// and leaves the dialog open.
				ApplicationTMT.getSettings().vehicleRn.setValue(ecvs.getValue().getName());
				ApplicationTMT.getSettings().vehicleVin.setValue(((EditText) dialog.findViewById(R.id.vehicle_vin)).getText().toString());
				ApplicationTMT.getSettings().trailerRn.setValue(((EditText) dialog.findViewById(R.id.trailer_rn)).getText().toString());
				ApplicationTMT.getSettings().save();

				if (ApplicationTMT.getSettings().vehicleRn.getValue().trim().equals(""))
				{
					new DialogMessage(ApplicationTMT.getApplication().getString(R.string.vehicle_rn_must_be_entered)).show();

					return;
				}

				if (ApplicationTMT.getSettings().vehicleVin.getValue().trim().equals(""))
				{
					new DialogMessage(ApplicationTMT.getApplication().getString(R.string.vehicle_vin_must_be_entered)).show();

					return;
				}

				// Only once both checks pass does the sender thread start, the dialog close, the
				// destinations list get replaced with an empty one and the main screen open.
				new SenderThreadVehicleSelection().start();

				dialog.dismiss();

				ApplicationTMT.destinations = new ArrayList<>();

				new ScreenMain().show();
			}
		});
	}
}

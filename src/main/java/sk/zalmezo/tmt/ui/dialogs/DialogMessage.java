/*
 * Shows a message string in a dialog; the constructor's text is placed into the layout's text view
 * when the dialog is showing.
 */
package sk.zalmezo.tmt.ui.dialogs;

import android.widget.TextView;

import sk.zalmezo.framework.ui.Dialog;
import sk.zalmezo.tmt.R;

public class DialogMessage extends Dialog
{
	String message;

	public DialogMessage(String message)
	{
		super();

		this.message = message;
	}

	@Override
	public void onShowing()
	{
		super.onShowing();

		dialog.setContentView(R.layout.dialog_message);

		((TextView) dialog.findViewById(R.id.text)).setText(message);
	}
}

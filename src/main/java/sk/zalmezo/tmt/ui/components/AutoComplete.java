/*
 * Wraps an autocomplete text field layout so its value, hint, editable state, adapter and item
 * click listener can be set before or after the view exists. Each setter stores its field and,
 * when getView() is non-null, also applies it to the field directly. getView(container) applies
 * every stored field when the view is built. A text watcher copies typed text into the held
 * PickerItem's name and alias, so that item follows the field while the user edits.
 */
package sk.zalmezo.tmt.ui.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import sk.zalmezo.framework.ui.Component;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.autocomplete.AdapterCompanies;
import sk.zalmezo.tmt.autocomplete.DelayAutoCompleteTextView;

public class AutoComplete extends Component
{
	private boolean editable = true;
	private PickerItem value = null;
	private String hint = null;
	private AdapterCompanies adapter;
	private AdapterView.OnItemClickListener onItemClickListener;

	public AutoComplete()
	{
		super(R.layout.component_autocomplete);
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;

		if (getView() != null)
			getView().findViewById(R.id.field).setEnabled(editable);
	}

	public PickerItem getValue()
	{
		return value;
	}

	public void setValue(PickerItem value)
	{
		this.value = value;

		if (getView() != null)
		{
			// The watcher is detached around setText so a programmatic change does not pass
			// through afterTextChanged and overwrite the new item's alias with its name. A null
			// value hides the field instead of clearing its text.
			if (value != null)
			{
				((TextView) getView().findViewById(R.id.field)).removeTextChangedListener(textWatcher);
				((TextView) getView().findViewById(R.id.field)).setText(value.getName());
				((TextView) getView().findViewById(R.id.field)).addTextChangedListener(textWatcher);
			}
			else
			{
				getView().findViewById(R.id.field).setVisibility(View.GONE);
			}
		}
	}

	public String getHint()
	{
		return hint;
	}

	public void setHint(String hint)
	{
		this.hint = hint;

		if (getView() != null)
			if (hint != null)
				((TextView) getView().findViewById(R.id.field)).setHint(hint);
	}

	@Override
	public View getView(ViewGroup container)
	{
		View view = super.getView(container);

		// The built view follows the same null rule as setValue: with no item, the field is
		// hidden.
		if (value != null)
			((TextView) view.findViewById(R.id.field)).setText(value.getName());
		else
			view.findViewById(R.id.field).setVisibility(View.GONE);

		if (hint != null)
			((TextView) getView().findViewById(R.id.field)).setHint(hint);

		view.findViewById(R.id.field).setEnabled(isEditable());

		// Only an editable field gets the adapter, click listener and watcher, and threshold 1
		// starts suggestions after the first typed character. A read-only field gets a light
		// yellow background instead.
		if (isEditable())
		{
			((DelayAutoCompleteTextView) getView().findViewById(R.id.field)).setThreshold(1);
			((DelayAutoCompleteTextView) getView().findViewById(R.id.field)).setAdapter(adapter);
			((DelayAutoCompleteTextView) getView().findViewById(R.id.field)).setOnItemClickListener(onItemClickListener);

			((DelayAutoCompleteTextView) getView().findViewById(R.id.field)).addTextChangedListener(textWatcher);
		}
		else
		{
			view.findViewById(R.id.field).setBackgroundColor(ContextCompat.getColor(ApplicationTMT.getApplication(), R.color.lightyellow));
		}

		return view;
	}

	public AdapterCompanies getAdapter()
	{
		return adapter;
	}

	public void setAdapter(AdapterCompanies adapter)
	{
		this.adapter = adapter;

		// Threshold is set again together with the adapter, so suggestions start after one
		// character whichever of setAdapter and getView runs first.
		if (getView() != null)
		{
			((DelayAutoCompleteTextView) getView().findViewById(R.id.field)).setThreshold(1);
			((DelayAutoCompleteTextView) getView().findViewById(R.id.field)).setAdapter(adapter);
		}
	}

	public AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return onItemClickListener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;

		if (getView() != null)
			((DelayAutoCompleteTextView) getView().findViewById(R.id.field)).setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Each edit writes the whole text into both the alias and the name of the held item, so value
	 * must be set before the user types. The object changed is the same PickerItem the caller
	 * passed in.
	 */
	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			value.setAlias(s.toString());
			value.setName(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};
}

/*
 * String setting or named value; only the constructor with an owner registers it with Settings for
 * loading and saving.
 */
package sk.zalmezo.framework.basics.properties;

import android.content.SharedPreferences;

import sk.zalmezo.framework.helpers.Settings;

public class PropertyText extends Property {
    private static final long serialVersionUID = 1L;

    private String value;

    public PropertyText(Settings owner, String key, String defaultValue) {
        super(owner, key);

        this.value = defaultValue;
    }

    public PropertyText(String name, String value) {
        super(name);

        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void load(SharedPreferences preferences) {
        // The current value is the fallback: a key with nothing stored leaves it as is, while any
        // stored string replaces it.
        this.value = preferences.getString(this.key, this.value);
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        editor.putString(this.key, this.value);
    }
}

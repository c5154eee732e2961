/*
 * Boolean setting that registers with its owner Settings and is read from and written to
 * SharedPreferences under its key.
 */
package sk.zalmezo.framework.basics.properties;

import android.content.SharedPreferences;

import sk.zalmezo.framework.helpers.Settings;

public class PropertyBoolean extends Property {
    private static final long serialVersionUID = 1L;

    private boolean value;

    public PropertyBoolean(Settings owner, String key, boolean defaultValue) {
        super(owner, key);

        this.value = defaultValue;
    }

    public boolean getValue() {
        return this.value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public void load(SharedPreferences preferences) {
        // The current value is the fallback, so a key with nothing stored keeps the default set in
        // the constructor.
        this.value = preferences.getBoolean(this.key, this.value);
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        editor.putBoolean(this.key, this.value);
    }
}

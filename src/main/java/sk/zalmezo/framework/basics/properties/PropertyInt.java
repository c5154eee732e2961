/*
 * Int setting or message value: the owner constructor registers it with Settings, while the
 * name-only one, as used for HandlerMessage actions, stands alone.
 */
package sk.zalmezo.framework.basics.properties;

import android.content.SharedPreferences;

import sk.zalmezo.framework.helpers.Settings;

public class PropertyInt extends Property {
    private static final long serialVersionUID = 1L;

    private int value;

    public PropertyInt(Settings owner, String key, int defaultValue) {
        super(owner, key);

        this.value = defaultValue;
    }

    public PropertyInt(String name, int value) {
        super(name);

        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void load(SharedPreferences preferences) {
        // With nothing stored under the key, getInt returns the current value, so it stays as it
        // was.
        this.value = preferences.getInt(this.key, this.value);
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        editor.putInt(this.key, this.value);
    }
}

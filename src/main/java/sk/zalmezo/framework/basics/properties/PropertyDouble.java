/*
 * Named double that registers with no Settings; its value is stored as a long and read back bit
 * for bit.
 */
package sk.zalmezo.framework.basics.properties;

import android.content.SharedPreferences;

public class PropertyDouble extends Property {
    private static final long serialVersionUID = 1L;

    private double value;

    public PropertyDouble(String name, double value) {
        super(name);

        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    /**
     * SharedPreferences have no double, so the value is kept as the bits of a long
     */
    @Override
    public void load(SharedPreferences preferences) {
        // The raw bits of the current value are the fallback, so with nothing stored, e.g. 2.5
        // comes back unchanged as 2.5.
        this.value = Double.longBitsToDouble(preferences.getLong(this.key, Double.doubleToRawLongBits(this.value)));
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        editor.putLong(this.key, Double.doubleToRawLongBits(this.value));
    }
}

package sk.zalmezo.framework.basics.properties;

import android.content.SharedPreferences;

import java.io.Serializable;

import sk.zalmezo.framework.helpers.Settings;

/**
 * Named value. A property made with an owner registers with those settings, which load and save
 * it in SharedPreferences under its key.
 */
public abstract class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String key;

    public Property(Settings owner, String key) {
        this.key = key;
        owner.addProperty(this);
    }

    public Property(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Takes the stored value, or keeps the current one if nothing is stored under the key
     *
     * @param preferences Preferences of the owner
     */
    public abstract void load(SharedPreferences preferences);

    /**
     * Puts the value under the key
     *
     * @param editor Editor of the owner's preferences
     */
    public abstract void save(SharedPreferences.Editor editor);
}

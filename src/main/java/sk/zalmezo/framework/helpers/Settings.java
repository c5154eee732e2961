package sk.zalmezo.framework.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import sk.zalmezo.framework.ApplicationFramework;
import sk.zalmezo.framework.basics.properties.Property;

/**
 * Persisted settings. Properties made with these settings as owner register here; load and save
 * keep their values in the SharedPreferences named after the settings class, each under its key.
 */
public class Settings implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<Property> properties = new ArrayList<>();

    /**
     * Registers the property, so load and save include it
     *
     * @param property Property
     */
    public void addProperty(Property property) {
        this.properties.add(property);
    }

    /**
     * Takes the stored values; a property with nothing stored keeps its default
     */
    public void load() {
        SharedPreferences preferences = this.getPreferences();

        for (Property property : this.properties) {
            property.load(preferences);
        }
    }

    /**
     * Stores all values. Written at once (commit), so the values are there even if the process
     * ends right after.
     */
    public void save() {
        SharedPreferences.Editor editor = this.getPreferences().edit();

        for (Property property : this.properties) {
            property.save(editor);
        }

        editor.commit();
    }

    private SharedPreferences getPreferences() {
        return ApplicationFramework.getContext().getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
    }
}

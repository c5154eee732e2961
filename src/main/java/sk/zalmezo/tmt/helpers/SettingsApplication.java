/*
 * Holds the app's persisted settings as typed properties, each built with this object, a string
 * key and a default value. Other code reads and writes them through getValue and setValue and
 * persists changes with save, as the FCM service does for currentScreen.
 */
package sk.zalmezo.tmt.helpers;

import sk.zalmezo.framework.basics.properties.PropertyBoolean;
import sk.zalmezo.framework.basics.properties.PropertyInt;
import sk.zalmezo.framework.basics.properties.PropertyText;
import sk.zalmezo.framework.helpers.Settings;

public class SettingsApplication extends Settings {
    private static final long serialVersionUID = 1L;

    public PropertyText language = new PropertyText(this, "language", "");
    /**
     * Starts at 1. The FCM service treats values below 8 as not ready for tracking messages and
     * sets 7 when the vehicle assignment is lost.
     */
    public PropertyInt currentScreen = new PropertyInt(this, "currentScreen", 1);
    public PropertyInt trackerId = new PropertyInt(this, "trackerId", 0);
    public PropertyInt packetId = new PropertyInt(this, "packetId", 0);
    public PropertyText vehicleRn = new PropertyText(this, "vehicleRn", "");
    public PropertyText vehicleVin = new PropertyText(this, "vehicleVin", "");
    public PropertyText trailerRn = new PropertyText(this, "trailerRn", "");
    public PropertyText simCcid = new PropertyText(this, "simCcid", "");
    public PropertyText simNumber = new PropertyText(this, "simNumber", "");
    public PropertyText simConfirmationCode = new PropertyText(this, "simConfirmationCode", "");
    public PropertyBoolean simConfirmed = new PropertyBoolean(this, "simConfirmed", false);
    public PropertyBoolean monitoringStatus = new PropertyBoolean(this, "monitoringStatus", false);
    public PropertyBoolean legalAccepted = new PropertyBoolean(this, "legalAccepted", false);

    public PropertyText companyCountry = new PropertyText(this, "companyCountry", "SK");
    public PropertyText company = new PropertyText(this, "company", "");
    public PropertyText ico = new PropertyText(this, "ico", "");
    public PropertyText icDph = new PropertyText(this, "icDph", "");
    public PropertyText firstName = new PropertyText(this, "firstName", "");
    public PropertyText lastName = new PropertyText(this, "lastName", "");
    public PropertyText dateOfBirth = new PropertyText(this, "dateOfBirth", "");

    public SettingsApplication() {
        super();

        // load runs in the constructor body, after super() and after every property field above
        // has been initialised, so all of them exist when stored values are read.
        load();
    }

}

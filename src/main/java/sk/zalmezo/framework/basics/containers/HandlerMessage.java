package sk.zalmezo.framework.basics.containers;

import java.util.HashMap;

import sk.zalmezo.framework.basics.properties.Property;
import sk.zalmezo.framework.basics.properties.PropertyInt;

/**
 * Message for ActivityFramework.sendHandlerMessage. Holds properties by name; the action is the
 * PropertyInt "ACTION".
 */
public class HandlerMessage {

    // name of the action property
    public static final String ACTION = "ACTION";

    private HashMap<String, Property> properties = new HashMap<>();

    public HandlerMessage(int action) {
        this.setProperty(new PropertyInt(HandlerMessage.ACTION, action));
    }

    /**
     * Returns the property with the name
     *
     * @param name Property name
     * @return Property, or null
     */
    public Property getProperty(String name) {
        return this.properties.get(name);
    }

    /**
     * Stores the property under its name, in place of one with the same name
     *
     * @param property Property
     */
    public void setProperty(Property property) {
        this.properties.put(property.getKey(), property);
    }
}

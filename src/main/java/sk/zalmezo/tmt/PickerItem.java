package sk.zalmezo.tmt;

/**
 * One choice of a spinner or an autocomplete list. The name is what is shown, the alias is the
 * key the code looks up and stores. A company from the server also carries its ICO in ic and its
 * IC DPH in icdph; a vehicle carries its VIN in ic.
 */
public class PickerItem {

    private String name;
    private String alias;

    public String ic;
    public String icdph;

    public PickerItem(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

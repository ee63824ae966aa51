package de.rendavia.mticket.model.location;

/**
 * A location that the autocomplete server suggests and that the price and purchase requests carry
 * in fields.location. The field names are the JSON keys of both.
 */
public class BaseLocation {

    private String complete_name;
    private String id;

    public BaseLocation() {
    }

    public BaseLocation(String completeName, String locationId) {
        this.complete_name = completeName;
        this.id = locationId;
    }

    public String getCompleteName() {
        return complete_name;
    }

    /** The name, as the autocomplete list shows it. */
    @Override
    public String toString() {
        return complete_name;
    }
}

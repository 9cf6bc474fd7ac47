/*
 * Holds one immutable key and value pair, a label and its detail text, so a list of services can
 * be shown two columns per line.
 */
package app.db;

/**
 * One display line of a reservation's services (see ServiceLoader): the key is the service line
 * and the value its detail. The total line has the key ServiceLoader.TOTAL_KEY and the value
 * "total duration/total amount".
 */
public class ServiceItem {

    /**
     * For the total line this is the marker key, which callers compare against to style it apart
     * from the service lines.
     */
    private final String key;
    private final String value;

    public ServiceItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

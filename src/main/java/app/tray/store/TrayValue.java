package app.tray.store;

/**
 * One value of a TrayItem storage.
 */
public class TrayValue {

    private final String key;

    private final String value;

    public TrayValue(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String value() {
        return value;
    }
}

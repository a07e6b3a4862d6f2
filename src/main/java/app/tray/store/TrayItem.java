package app.tray.store;

public abstract class TrayItem implements TrayStore<TrayValue> {

    private String name;

    private TrayScope scope;

    public TrayItem(final String name, final TrayScope scope) {
        this.name = name;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public TrayScope getScope() {
        return scope;
    }

    public enum TrayScope {
        UNDEFINED,
        USER,
        DEVICE
    }
}

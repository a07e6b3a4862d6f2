package app.tray.store;

/**
 * A preference store on a TrayItem storage, brought to the version it is made with.
 */
public class TrayStoreBase<T extends TrayItem> {

    protected final T mStorage;

    public TrayStoreBase(final T storage, final int version) {
        mStorage = storage;
        changeVersion(version);
    }

    private void changeVersion(final int newVersion) {
        try {
            final int version = mStorage.getVersion();
            if (version != newVersion) {
                TrayLog.verbose("changing version of " + mStorage.getName() + " from " + version + " to " + newVersion);
                mStorage.setVersion(newVersion);
            }
        } catch (TrayException e) {
            TrayLog.warn("could not change the version of " + mStorage.getName() + ": " + e.getMessage());
            throw new TrayRuntimeException("could not change the version of " + mStorage.getName() + ": " + e.getMessage());
        }
    }
}

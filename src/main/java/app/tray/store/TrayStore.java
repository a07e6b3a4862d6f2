package app.tray.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

public interface TrayStore<T> {

    @Nullable
    T get(@NonNull String key);

    @NonNull
    Collection<T> getAll();

    int getVersion() throws TrayException;

    boolean setVersion(int version);
}

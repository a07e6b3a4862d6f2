package app.tray;

import android.content.Context;

import androidx.annotation.NonNull;

import app.tray.store.TrayItem;
import app.tray.store.TrayStoreBase;

public class BaseTrayPreferences extends TrayStoreBase<net.grandcentrix.tray.provider.a> {

    public BaseTrayPreferences(@NonNull final Context context, @NonNull final String authority,
                               int version, final TrayItem.TrayScope trayScope) {
        super(new net.grandcentrix.tray.provider.a(context, authority, trayScope), version);
    }

    public BaseTrayPreferences(@NonNull final Context context, @NonNull final String authority,
                               int version) {
        this(context, authority, version, TrayItem.TrayScope.USER);
    }
}

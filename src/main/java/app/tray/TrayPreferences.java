package app.tray;

import android.content.Context;

public class TrayPreferences extends BaseTrayPreferences {

    public TrayPreferences(final Context context) {
        // the package name is used as the storage module name
        super(context, context.getPackageName(), 1);
    }
}

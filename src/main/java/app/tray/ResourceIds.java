package app.tray;

public final class ResourceIds {

    public static final int mainLayout = 2131624036;
}

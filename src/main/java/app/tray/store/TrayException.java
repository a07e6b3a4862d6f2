package app.tray.store;

public class TrayException extends Exception {

    public TrayException(String detailMessage) {
        super(detailMessage);
    }

    public TrayException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

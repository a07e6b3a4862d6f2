package app.tray.store;

public class TrayRuntimeException extends RuntimeException {

    public TrayRuntimeException(String detailMessage) {
        super(detailMessage);
    }
}

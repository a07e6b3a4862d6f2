package app.download.core;

import java.io.File;

public interface DownloadListener {

    void onPause(File outFile);

    /**
     * The download is in place: fileType as given to addTask, and the check's result (-1 none asked
     * for, 0 passed, 1 failed).
     */
    void onFinished(File outFile, int fileType, int verifyResult);

    void onCancel(File outFile);

    /**
     * Fraction of the download completed.
     */
    void onProgressFraction(float progressFraction, File mFile);
}

package app.download.core;

import java.io.File;

public interface DownloadListener {

    void onStart(File outFile);

    /**
     * Parameter meanings are not fixed here; see implementers.
     */
    void onProgress(File outFile, int text, int i);

    void onComplete(File outFile);

    /**
     * Fraction of the download completed.
     */
    void onProgressFraction(float progressFraction, File mFile);
}

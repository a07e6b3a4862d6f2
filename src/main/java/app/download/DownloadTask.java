/*
 * Turns status messages from a download split into threadCount parts into DownloadListener
 * callbacks on the main thread. Message 1 sums downloadedBytes into a progress fraction. Messages
 * 2, 3 and 4 (finish, pause, cancel) only act when the last part reports. A finish moves tempFile
 * to the target path and then checks it against an optional checksum. tempFile and totalSize are
 * not set by the constructor, so they must be assigned before any message is handled.
 */
package app.download;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.download.core.DownloadListener;
import app.base.net.http.ChecksumUtil;
import app.base.net.http.ChecksumUtil.ChecksumAlgorithm;
import app.net.http.HttpClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bound to the main looper, so every listener callback runs on the main thread whatever thread
 * posts the message.
 */
public class DownloadTask extends Handler {
    private static final String TAG = "DownloadTask";

    public HttpClient taskHelper;

    /**
     * Sets the size of downloadedBytes and partFiles and is the divisor in isNotLastArrival. A
     * value of 0 makes that modulo throw ArithmeticException, and changing it later does not
     * resize the arrays.
     */
    public volatile int threadCount = 1;

    /**
     * Not interpreted here; it is passed unchanged to onFinished.
     */
    public volatile int fileType = 1;

    /**
     * 目标文件
     */
    public FileTarget targetFile;

    /**
     * 临时文件
     */
    public File tempFile;

    /**
     * 下载进度监听
     */
    public DownloadListener listener;

    /**
     * 文件大小
     */
    public long totalSize;

    /**
     * 分块对应的文件
     */
    public File[] partFiles;

    /**
     * 分块已下载的大小
     */
    public long[] downloadedBytes;

    /**
     * 标识正在下载
     */
    public volatile boolean isRunning;

    /**
     * 标识已停止下载
     */
    public volatile boolean isStopped;

    /**
     * 标识已取消下载信息
     */
    public volatile boolean isCancelled = false;

    /**
     * These counters are never reset, so the modulo test in isNotLastArrival also fires on later
     * rounds, at counts 2n, 3n and so on.
     */
    public AtomicInteger cancelCount = new AtomicInteger(0);
    public AtomicInteger stopCount = new AtomicInteger(0);
    public AtomicInteger finishCount = new AtomicInteger(0);

    /**
     * Null or empty means no verification. Otherwise only the exact strings MD5, SHA-1 and SHA-256
     * select an algorithm.
     */
    public String checkType = null;
    public String checkValue = null;

    public DownloadTask(int threadCount, int fileType, final String checkType, final String checkValue, FileTarget targetFile, DownloadListener downloadListener) {
        super(Looper.getMainLooper());
        this.threadCount = threadCount;
        this.fileType = fileType;
        this.checkType = checkType;
        this.checkValue = checkValue;

        this.targetFile = targetFile;
        this.listener = downloadListener;

        // Each part gets one slot, indexed 0 to threadCount-1.
        downloadedBytes = new long[threadCount];
        partFiles = new File[threadCount];

        this.taskHelper = HttpClient.getInstance();
    }

    /**
     * 依次关闭流，遇到异常即停止，最后清空数组中的引用
     */
    public void close(Closeable... closeables) {
        // An IOException ends the loop, so streams after the failing one stay open. Every slot of
        // the passed array is still nulled.
        int length = closeables.length;
        try {
            for (int i = 0; i < length; i++) {
                Closeable closeable = closeables[i];
                if (null != closeable) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0; i < length; i++) {
                closeables[i] = null;
            }
        }
    }

    /**
     * Only the flags are cleared; the arrival counters and downloadedBytes keep their values.
     */
    public final void resetState() {
        isRunning = false;
        isStopped = false;
        isCancelled = false;
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed is skipped silently.
     */
    public final void deleteFiles(File... files) {
        for (File file : files) {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * 复制文件
     *
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     */
    public final boolean copyFile(File sourceFile, File targetFile) {
        if (sourceFile == null) {
            return false;
        }

        // Never overwrites: an existing target returns false and is left untouched.
        if (targetFile.exists()) {
            return false;
        }

        boolean result = false;
        InputStream in = null;
        FileOutputStream out = null;

        byte[] buffer = new byte[2048];

        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(new File(targetFile.getAbsolutePath()));

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

            result = true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // a copy that failed midway leaves no partial target behind
        if (!result) {
            targetFile.delete();
        }

        return result;
    }

    /**
     * 是否不是最后一个到达的子线程
     */
    public final boolean isNotLastArrival(AtomicInteger a) {
        // With threadCount 3, calls 1 and 2 return true and call 3 returns false; calls 4 and 5
        // return true and call 6 returns false.
        return a.incrementAndGet() % threadCount != 0;
    }

    @Override
    public void handleMessage(Message msg) {
        // With no listener the message is dropped before any counter is incremented.
        if (null == listener) {
            return;
        }

        switch (msg.what) {
            case 2: // 下载完成
                if (isNotLastArrival(finishCount)) {
                    return;
                }

                File target = new File(targetFile.filePath, targetFile.fileName);
                // A rename is tried first. If no file exists at target afterwards, the steps below
                // are tried in turn.
                boolean renameResult = tempFile.renameTo(target);

                Log.i(TAG, "qx-- download MSG_FINISH getFilePath " + targetFile.filePath + " getFileName " + targetFile.fileName + " renameResult " + renameResult);

                if (!target.exists()) {
                    // java.nio.file is only available from API 26.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Files.move(Paths.get(tempFile.getAbsolutePath()), Paths.get(target.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (!target.exists()) {
                        copyFile(tempFile, target);
                    }

                    if (!target.exists()) {
                        Log.e(TAG, "qx-- 3 download MSG_FINISH mFile is not exist getAbsolutePath " + target.getAbsolutePath());
                    } else {
                        //需要删除缓存的文件
                        try {
                            // Reached only after a fallback produced the target. After a
                            // successful rename tempFile no longer exists.
                            tempFile.delete();
                        } catch (Exception ex) {
                        }
                    }
                }

                // The flags are cleared before the callback, so the listener can start a new
                // download from within it.
                resetState();

                // The third argument to onFinished is -1 when there is no checksum, 0 when it
                // matches, and 1 when it fails. An unrecognised checkType also reports 1.
                if (TextUtils.isEmpty(checkType)) {
                    listener.onFinished(target, fileType, -1);
                } else {
                    boolean checkResult = false;

                    // The comparison is case-sensitive, so md5 falls through and is reported as a
                    // failure.
                    if (checkType.equals("MD5")) {
                        checkResult = ChecksumUtil.verify(ChecksumAlgorithm.MD5, checkValue, target);
                    } else if (checkType.equals("SHA-1")) {
                        checkResult = ChecksumUtil.verify(ChecksumAlgorithm.SHA1, checkValue, target);
                    } else if (checkType.equals("SHA-256")) {
                        checkResult = ChecksumUtil.verify(ChecksumAlgorithm.SHA256, checkValue, target);
                    }

                    if (checkResult) {
                        listener.onFinished(target, fileType, 0);
                    } else {
                        listener.onFinished(target, fileType, 1);
                    }
                }
                break;
            case 3:
                // Case 3 waits for every worker before reporting, and then calls onPause.
                if (isNotLastArrival(stopCount)) {
                    return;
                }

                resetState();
                // downloadedBytes is kept here, unlike on cancel, so progress can continue from
                // the same counts.
                listener.onPause(tempFile);
                break;
            case 4:
                if (isNotLastArrival(cancelCount)) {
                    return;
                }

                resetState();
                // A fresh zeroed array makes later progress sums start again from zero.
                downloadedBytes = new long[threadCount];
                listener.onCancel(tempFile);
                break;
            case 1: // 下载进度
                long progress = 0;

                for (long downloadCount : downloadedBytes) {
                    progress += downloadCount;
                }

                // Parts holding 300 and 200 bytes of a 1000-byte file report 0.5. A totalSize of 0
                // gives NaN or Infinity from the float division.
                listener.onProgressFraction(progress * 1.0f / totalSize, tempFile);
                break;
            default:
                break;
        }
    }
}

/*
 * Keeps one process-wide registry of download tasks keyed by URL, which addTask fills and
 * startDownloads starts. addTask fills in a default directory and a file name taken from the URL,
 * then wraps them in a target and a task. startDownloads looks each URL up and hands the task's
 * URL to its helper with a callback built around that task. A URL must be added before it can be
 * started.
 */
package app.download.core;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.download.task.DownloadCallback;
import app.download.DownloadTask;
import app.download.FileTarget;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    private static volatile DownloadManager instance;
    private Map<String, DownloadTask> tasks = new HashMap<>();
    private String savePath;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private String getDefaultSavePath() {
        // Computed once and then cached in savePath; it ends with a separator so a file name can
        // be appended directly.
        if (TextUtils.isEmpty(savePath)) {
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "YsDownloadFile" + File.separator;// 如果没有设置路径，就会使用默认路径
        }
        return savePath;
    }

    /**
     * 获取文件名，根据路径获取。
     */
    public String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1); // 最后一个"/" 后面就是文件名
    }

    /**
     * 根据URL地址创建下载任务
     *
     * @param checkType   "MD5", "SHA-1" or "SHA-256"; null for no check
     * @param checkValue  the expected hex digest
     * @param url
     * @param fileDirPath 可以为null，使用默认路径。
     * @param fileName    可以为null，使用默认命名
     * @param listener
     */
    public void addTask(int threadCount, int fileType, String checkType, String checkValue, String url,
                        String fileDirPath, String fileName, DownloadListener listener) {

        if (TextUtils.isEmpty(fileDirPath)) {
            fileDirPath = getDefaultSavePath();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = getFileName(url);
        }
        FileTarget target = new FileTarget(url, fileDirPath, fileName);
        DownloadTask task = new DownloadTask(threadCount, fileType, checkType, checkValue, target, listener);
        // Keyed by URL, so adding the same URL again replaces the earlier task in the map.
        tasks.put(url, task);
    }

    /**
     * 执行下载任务，传入地址。
     *
     * @param urls 可以传入一条URL，也可以同时传入多条/组URL。 注意：在添加任务时添加了多少任务， 这里只可以批量执行下载多少。
     */
    public void startDownloads(String... urls) {
        for (String url : urls) {
            // URLs never passed to addTask are skipped without notice.
            if (tasks.containsKey(url)) {
                DownloadTask downloadTask = tasks.get(url);
                // Locking on the task makes the isRunning check-and-set atomic, so concurrent calls
                // enqueue it once.
                synchronized (downloadTask) {
                    Log.e("DownloadTask", "start: " + downloadTask.isRunning + "\t" + downloadTask.targetFile.url);
                    // 每个任务只启动一次
                    if (!downloadTask.isRunning) {
                        downloadTask.isRunning = true;
                        // The task stays in the map, so while isRunning stays true, later calls
                        // for the same URL do nothing.
                        downloadTask.taskHelper.enqueueUrl(downloadTask.targetFile.url, new DownloadCallback(downloadTask));
                    }
                }
            }
        }

    }

}

package app.download.task;

import android.util.Log;

import app.download.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The download of one DownloadTask. The first answer gives the file's size; the temp file is then
 * filled in threadCount ranged parts, each sending message 1 as it goes and message 2 when done.
 */
public class DownloadCallback implements Callback {
    private static final String TAG = "DownloadTask";

    private final DownloadTask task;
    /** -1 for the first request, else the part this callback writes. */
    private final int part;
    private final long rangeStart;

    public DownloadCallback(DownloadTask task) {
        this(task, -1, 0);
    }

    private DownloadCallback(DownloadTask task, int part, long rangeStart) {
        this.task = task;
        this.part = part;
        this.rangeStart = rangeStart;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "download failed part " + part + " url " + task.targetFile.url + " e: " + e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                Log.e(TAG, "download failed part " + part + " url " + task.targetFile.url + " code " + response.code());
                return;
            }
            if (part < 0) {
                startParts(body.contentLength());
            } else {
                writePart(body.byteStream());
            }
        }
    }

    private void startParts(long totalSize) throws IOException {
        if (totalSize <= 0) {
            Log.e(TAG, "download has no length url " + task.targetFile.url);
            return;
        }
        File dir = new File(task.targetFile.filePath);
        dir.mkdirs();
        task.tempFile = new File(dir, task.targetFile.fileName + ".tmp");
        try (RandomAccessFile out = new RandomAccessFile(task.tempFile, "rw")) {
            out.setLength(totalSize);
        }
        task.totalSize = totalSize;

        long partSize = totalSize / task.threadCount;
        for (int i = 0; i < task.threadCount; i++) {
            long start = i * partSize;
            long end = (i == task.threadCount - 1) ? totalSize - 1 : start + partSize - 1;
            task.taskHelper.enqueueRange(task.targetFile.url, start, end, new DownloadCallback(task, i, start));
        }
    }

    private void writePart(InputStream in) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(task.tempFile, "rw")) {
            out.seek(rangeStart);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                task.downloadedBytes[part] += read;
                task.sendEmptyMessage(1);
            }
        }
        task.sendEmptyMessage(2);
    }
}

package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.download.core.DownloadListener;
import app.download.core.DownloadManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Board;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private byte[] source;
    private String md5;

    private static class Result implements DownloadListener {
        volatile File file;
        volatile int fileType = -9;
        volatile int check = -9;

        @Override
        public void onPause(File outFile) {
        }

        @Override
        public void onFinished(File outFile, int fileType, int check) {
            this.fileType = fileType;
            this.check = check;
            this.file = outFile;
        }

        @Override
        public void onCancel(File outFile) {
        }

        @Override
        public void onProgressFraction(float progressFraction, File mFile) {
        }
    }

    @Before
    public void serveAFile() throws Exception {
        File served = folder.newFolder("served");
        source = new byte[20 * 1024 + 17];
        new Random(7).nextBytes(source);
        Files.write(new File(served, "program.apk").toPath(), source);
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(source)));
        Board.updateServer(served);
    }

    private Result download(int parts, String checkValue) throws Exception {
        String url = "http://updates.example:4103/" + parts + "/" + checkValue + "/program.apk";
        File dir = folder.newFolder();
        Result result = new Result();
        DownloadManager.getInstance().addTask(parts, 0, "MD5", checkValue, url, dir.getAbsolutePath(), null, result);
        DownloadManager.getInstance().startDownloads(url);
        assertTrue(Board.advanceUntil(() -> result.file != null, Duration.ofSeconds(60)));
        assertEquals(0, result.fileType);
        assertArrayEquals(source, Files.readAllBytes(result.file.toPath()));
        assertEquals(new File(dir, "program.apk"), result.file);
        assertFalse(new File(dir, "program.apk.tmp").exists());
        return result;
    }

    @Test
    public void downloadsInOnePartAndChecksTheSum() throws Exception {
        assertEquals(0, download(1, md5).check);
    }

    @Test
    public void downloadsInThreePartsAndChecksTheSum() throws Exception {
        assertEquals(0, download(3, md5).check);
    }

    @Test
    public void aWrongOrMissingSumFailsTheCheck() throws Exception {
        assertEquals(1, download(3, "0123456789abcdef0123456789abcdef").check);
        assertEquals(1, download(1, null).check);
    }
}

package app.base.net.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.base.net.http.ChecksumUtil.ChecksumAlgorithm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChecksumUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void verifiesTheThreeAlgorithmsOnAKnownFile() throws Exception {
        File file = folder.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        assertTrue(ChecksumUtil.verify(ChecksumAlgorithm.MD5, "900150983CD24FB0D6963F7D28E17F72", file));
        assertTrue(ChecksumUtil.verify(ChecksumAlgorithm.SHA1, "a9993e364706816aba3e25717850c26c9cd0d89d", file));
        assertTrue(ChecksumUtil.verify(ChecksumAlgorithm.SHA256, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", file));
        assertFalse(ChecksumUtil.verify(ChecksumAlgorithm.SHA256, "a9993e364706816aba3e25717850c26c9cd0d89d", file));
        assertFalse(ChecksumUtil.verify(ChecksumAlgorithm.MD5, null, file));
    }
}

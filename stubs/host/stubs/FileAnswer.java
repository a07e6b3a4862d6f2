package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * STAND-IN helper of the stand-in servers: answers a file of a data folder, a "Range: bytes=A-B"
 * request with 206 and that slice, a missing file with 404.
 */
final class FileAnswer {
    private FileAnswer() {
    }

    static MockResponse of(File file, String range) throws IOException {
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (range == null || !range.startsWith("bytes=")) {
            return new MockResponse().setBody(new Buffer().write(bytes));
        }
        String[] ends = range.substring("bytes=".length()).split("-", 2);
        int start = Integer.parseInt(ends[0].trim());
        int end = ends[1].trim().isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(ends[1].trim()), bytes.length - 1);
        if (start > end) {
            return new MockResponse().setResponseCode(416);
        }
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length)
                .setBody(new Buffer().write(bytes, start, end - start + 1));
    }
}

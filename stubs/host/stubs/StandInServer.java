package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * STAND-IN base of the stand-in servers: okhttp's MockWebServer on 127.0.0.1 at a fixed port,
 * answering from a data folder; a file is answered whole, a "Range: bytes=A-B" request with 206 and
 * that slice, a missing file with 404.
 */
public abstract class StandInServer extends Dispatcher {
    public volatile File dataDir;
    private final int port;
    private final MockWebServer server = new MockWebServer();

    protected StandInServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
        server.setDispatcher(this);
    }

    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    static MockResponse file(File file, String range) throws IOException {
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (range == null || !range.startsWith("bytes=")) {
            return new MockResponse().setBody(new Buffer().write(bytes));
        }
        // Only one range, written as start-end or start-, is read here; the suffix form bytes=-N
        // and comma-separated lists of ranges, which HTTP also allows, are not parsed as such.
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

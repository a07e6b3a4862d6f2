package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * STAND-IN for the update server (http://updates.example:4103): serves the files of its data folder
 * (update.json, programs) by the last segment of the path asked for, honouring Range.
 */
public class UpdateServer extends Dispatcher {
    public static final int PORT = 4103;

    public volatile File dataDir;
    private final MockWebServer server = new MockWebServer();

    public UpdateServer(File dataDir) {
        this.dataDir = dataDir;
        server.setDispatcher(this);
    }

    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getRequestUrl().encodedPath();
        try {
            return FileAnswer.of(new File(dataDir, path.substring(path.lastIndexOf('/') + 1)), request.getHeader("Range"));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}

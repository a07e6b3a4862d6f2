package stubs;

import java.io.File;
import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * STAND-IN for the update server (http://updates.example:4103): serves the files of its data folder
 * (update.json, programs) by the last segment of the path asked for, honouring Range.
 */
public class UpdateServer extends StandInServer {
    public static final int PORT = 4103;


    public UpdateServer(File dataDir) {
        super(dataDir, PORT);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getRequestUrl().encodedPath();
        try {
            return file(new File(dataDir, path.substring(path.lastIndexOf('/') + 1)), request.getHeader("Range"));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}

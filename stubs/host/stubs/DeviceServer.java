package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.machine.sign.JsonSorter;
import app.machine.sign.SignUtils;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * STAND-IN for the device-management server (http://server.example:19100); the real one commands
 * machines and is not rebuilt. It logs in the user it is set up with, answers queryAction with the
 * upgrade list of its data folder (upgrades.json, each entry's "file" served at /files/ with its
 * MD5 and size filled in), and records the status reports and settings it is sent. Every request
 * but the login needs its token and a valid sign; every answer is signed as SignUtils checks it.
 */
public class DeviceServer extends StandInServer {
    public static final int PORT = 19100;
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";

    public volatile String username = "YOUR_USERNAME";
    public volatile String password = "YOUR_PASSWORD";
    /** The key its answers are signed with. */
    public volatile String signKey = SIGN_KEY;
    public final List<JSONObject> machineReports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> statusReports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> configUploads = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public DeviceServer(File dataDir) {
        super(dataDir, PORT);
    }

    private MockResponse answer(int code, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", code == 200 ? "ok" : "refused");
        if (data != null) {
            answer.put("data", data);
        }
        answer.put("sign", SignUtils.buildSign((Map<String, Object>) JSON.toJavaObject(JsonSorter.sortJson(answer), Map.class), signKey));
        return new MockResponse().setBody(answer.toJSONString());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.startsWith("/files/")) {
                return file(new File(dataDir, path.substring("/files/".length())), request.getHeader("Range"));
            }
            JSONObject body = JSON.parseObject(request.getBody().readString(StandardCharsets.UTF_8));
            if (path.equals("/auth/login")) {
                if (!username.equals(body.getString("username")) || !password.equals(body.getString("password"))) {
                    return answer(401, null);
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JSONObject data = new JSONObject();
                data.put("access_token", token);
                data.put("expires_in", 7200);
                return answer(200, data);
            }
            String authorization = request.getHeader("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                return answer(401, null);
            }
            if (!SignUtils.verifySign((Map<String, Object>) JSON.toJavaObject(JsonSorter.sortJson(body), Map.class), SIGN_KEY)) {
                return answer(403, null);
            }
            switch (path) {
                case "/program/program/v1/queryAction":
                    machineReports.add(body);
                    JSONObject data = new JSONObject();
                    data.put("machineId", body.getString("machineId"));
                    data.put("upgradeProgramInfoList", upgrades());
                    return answer(200, data);
                case "/program/program/v1/updateAction":
                    statusReports.add(body);
                    return answer(200, null);
                case "/program/program/v1/queryConfig":
                    configUploads.add(body);
                    return answer(200, null);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** The upgrade list of the data folder, with each file's address, MD5 and size filled in where not given. */
    private JSONArray upgrades() throws IOException, NoSuchAlgorithmException {
        File list = new File(dataDir, "upgrades.json");
        JSONArray upgrades = list.isFile() ? JSON.parseArray(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
        for (int i = 0; i < upgrades.size(); i++) {
            JSONObject upgrade = upgrades.getJSONObject(i);
            String name = (String) upgrade.remove("file");
            if (name == null) {
                continue;
            }
            byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02x", b));
            }
            upgrade.putIfAbsent("downloadAddr", "http://server.example:" + PORT + "/files/" + name);
            upgrade.putIfAbsent("fileSign", md5.toString());
            upgrade.putIfAbsent("fileSizeKb", bytes.length / 1024);
        }
        return upgrades;
    }
}

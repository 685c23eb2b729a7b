package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the measurement server, run in-process on a loopback port.
 *
 * It serves every "Application/..." endpoint the app calls, under any base path, and keeps what it
 * is sent in memory. The measurements it knows are read at start from a data file, one per line:
 * {@code measurementCode,deviceCode,startDateTime,endDateTime,measurementStatus} (lines starting
 * with # are skipped).
 */
public class MeasurementServer {

    /** Uploaded file: the stored form fields and the file's bytes. */
    public static class StoredFile {
        public final JsonObject fields;
        public final byte[] content;

        public StoredFile(JsonObject fields, byte[] content) {
            this.fields = fields;
            this.content = content;
        }
    }

    private static final String[] UPLOADS = {"IMUData", "ECGData", "AppLogFile"};
    private static final String[] UPLOAD_KEYS = {"imuData", "ecgData", "appLogFile"};
    private static final String[] UPLOAD_IDS = {"imuId", "ecgId", "appLogFileId"};

    public final Map<String, JsonObject> measurements = new LinkedHashMap<>();
    public final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    public final Map<String, List<StoredFile>> files = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer http;

    public MeasurementServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            JsonObject info = new JsonObject();
            info.addProperty("measurementId", measurements.size() + 1);
            info.addProperty("measurementCode", f[0].trim());
            info.addProperty("deviceCode", f[1].trim());
            info.addProperty("startDateTime", f[2].trim());
            info.addProperty("endDateTime", f[3].trim());
            info.addProperty("measurementStatus", Integer.parseInt(f[4].trim()));
            measurements.put(f[0].trim(), info);
        }
        for (String kind : new String[]{"SymptomRecord", "Symptom", "Activity"}) records.put(kind, new ArrayList<>());
        for (String kind : UPLOADS) files.put(kind, new ArrayList<>());
    }

    /** Starts on a free loopback port and returns the base URL to give the app. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        JsonObject reply;
        synchronized (this) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            reply = type != null && type.startsWith("multipart/form-data")
                    ? upload(endpoint, multipart(body, type.substring(type.indexOf("boundary=") + 9)))
                    : answer(endpoint, new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        byte[] out = (reply == null ? "{}" : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String endpoint, JsonObject req) {
        String code = req.has("measurementCode") ? req.get("measurementCode").getAsString() : null;
        JsonObject info = code == null ? null : measurements.get(code);
        switch (endpoint) {
            case "SelectPatientMeasurementInfoPatient":
                return reply("measurementInfo", info);
            case "UpdatePatientMeasurementInfoStatusForPatient":
                if (info != null) {
                    int status = req.get("measurementStatus").getAsInt();
                    info.addProperty("measurementStatus", status);
                    if (status == 1) info.add("startDateTime", req.get("dateTime"));
                    info.addProperty("modifyDateTime", now());
                }
                return reply("measurementInfo", info);
            case "InsertSymptomRecord":
            case "InsertSymptom":
            case "InsertActivity":
                return reply("symptomRecord", info == null ? null : store(records.get(endpoint.substring(6)), req, "symptomRecordId"));
            case "SelectSymptomRecord":
                return reply("symptomRecordList", list(records.get("SymptomRecord"), code));
            case "SelectIMUData":
                return reply("imuDataList", list(fields(files.get("IMUData")), code));
            case "SelectECGData":
                return reply("ecgDataList", list(fields(files.get("ECGData")), code));
            case "SelectAppLogFile":
                return reply("appLogFileList", list(fields(files.get("AppLogFile")), code));
            default:
                return null;
        }
    }

    private JsonObject upload(String endpoint, Map<String, byte[]> parts) {
        for (int i = 0; i < UPLOADS.length; i++) {
            if (!endpoint.equals("Insert" + UPLOADS[i])) continue;
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                if (!part.getKey().equals("file")) fields.addProperty(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
            byte[] content = parts.get("file");
            String code = fields.has("measurementCode") ? fields.get("measurementCode").getAsString() : null;
            if (content == null || code == null || !measurements.containsKey(code)) return reply(UPLOAD_KEYS[i], null);
            fields.addProperty("key", new String(parts.get("file\0name"), StandardCharsets.UTF_8));
            fields.addProperty("fileSize", content.length);
            List<StoredFile> stored = files.get(UPLOADS[i]);
            store(fields(stored), fields, UPLOAD_IDS[i]);
            stored.add(new StoredFile(fields, content));
            return reply(UPLOAD_KEYS[i], fields);
        }
        return null;
    }

    /** Numbers the item under its model's id name; a symptom or activity keeps the record number it was sent for. */
    private JsonObject store(List<JsonObject> into, JsonObject item, String idName) {
        if (!item.has(idName)) item.addProperty(idName, into.size() + 1);
        item.addProperty("uploadDateTime", now());
        into.add(item);
        return item;
    }

    private static List<JsonObject> fields(List<StoredFile> stored) {
        List<JsonObject> out = new ArrayList<>();
        for (StoredFile f : stored) out.add(f.fields);
        return out;
    }

    private static JsonArray list(List<JsonObject> items, String code) {
        JsonArray out = new JsonArray();
        for (JsonObject item : items) {
            if (code != null && code.equals(item.get("measurementCode").getAsString())) out.add(item);
        }
        return out;
    }

    /** A reply in the server's envelope: result and error, and the payload when there is one. */
    private static JsonObject reply(String key, JsonElement payload) {
        JsonObject out = new JsonObject();
        out.addProperty("result", payload != null);
        out.addProperty("error", payload != null ? 0 : 1);
        if (payload != null) out.add(key, payload);
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its parts by name; a file part's name is kept under "name\0name". */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, marker, 0);
        while (pos >= 0) {
            int headStart = pos + marker.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, marker, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            byte[] value = new byte[next - 2 - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, value, 0, value.length);
            if (name != null) {
                parts.put(name, value);
                if (fileName != null) parts.put(name + "\0name", fileName.getBytes(StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

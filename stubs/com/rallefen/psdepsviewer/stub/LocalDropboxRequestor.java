/*
 * Each post or put from the Dropbox SDK becomes a Call, which keeps the Dropbox-API-Arg header and
 * collects the body. finish routes on the path after /2/ to save, thumbnail or delete. These act
 * on files under root and build their replies through answer, error and notFound.
 */
package com.rallefen.psdepsviewer.stub;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Dropbox API server, which can't be reached here: the SDK's own transport seam,
 * answering files/upload, files/get_thumbnail and files/delete_v2 from a folder on this machine.
 * Thumbnails are rendered from the stored EPS by Debian's ghostscript (gs). Use it as
 * new DbxClientV2(DbxRequestConfig.newBuilder(..).withHttpRequestor(new LocalDropboxRequestor(folder)).build(), token).
 */
public class LocalDropboxRequestor extends HttpRequestor {
    private static final JsonFactory JSON = new JsonFactory();
    private static final Pattern BOUNDING_BOX = Pattern.compile("^%%BoundingBox:\\s*(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)");
    private static final Pattern SIZE = Pattern.compile("w(\\d+)h(\\d+)");
    private final File root;

    public LocalDropboxRequestor(File root) {
        this.root = root;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        // Every GET, and any endpoint that finish does not route, gets a plain-text 400 with no
        // Dropbox error body.
        return answer(400, ("Unknown endpoint " + url).getBytes(StandardCharsets.UTF_8), null);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    private class Call extends Uploader {
        private final String url;
        private String arg;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Call(String url, Iterable<Header> headers) {
            this.url = url;
            for (Header header : headers) {
                if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                    arg = header.getValue();
                }
            }
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
        }

        @Override
        public Response finish() throws IOException {
            String endpoint = url.substring(url.indexOf("/2/") + 3);
            switch (endpoint) {
                // Always overwrites, whatever mode the argument names; the API's default add mode
                // reports a conflict for an existing file with other content.
                case "files/upload":
                    return save(field(arg, "path"), body.toByteArray());
                case "files/get_thumbnail":
                    try {
                        return thumbnail(field(arg, "path"), field(arg, "format"), field(arg, "size"));
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                case "files/delete_v2":
                    return delete(field(body.toString("UTF-8"), "path"));
                default:
                    return doGet(url, null);
            }
        }
    }

    private Response save(String path, byte[] content) throws IOException {
        File file = stored(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return answer(200, metadata(file, path, false), null);
    }

    private Response thumbnail(String path, String format, String size) throws IOException, InterruptedException {
        File file = stored(path);
        if (!file.isFile()) {
            return notFound("path");
        }
        Matcher wanted = SIZE.matcher(size == null ? "w64h64" : size);
        wanted.find();
        double[] box = boundingBox(file);
        File image = File.createTempFile("thumbnail", ".img");
        try {
            if (box != null) {
                double scale = Math.min(Integer.parseInt(wanted.group(1)) / box[0], Integer.parseInt(wanted.group(2)) / box[1]);
                // A missing format gives PNG here, whereas the API's thumbnail format defaults to
                // JPEG.
                Process gs = new ProcessBuilder("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-dEPSCrop",
                        "-sDEVICE=" + ("jpeg".equals(format) ? "jpeg" : "png16m"),
                        String.format(Locale.ROOT, "-r%.3f", 72 * scale),
                        "-sOutputFile=" + image.getAbsolutePath(), file.getAbsolutePath())
                        .redirectErrorStream(true).start();
                gs.getInputStream().readAllBytes();
                if (gs.waitFor(60, TimeUnit.SECONDS) && gs.exitValue() == 0 && image.length() > 0) {
                    return answer(200, Files.readAllBytes(image.toPath()), new String(metadata(file, path, false), StandardCharsets.UTF_8));
                }
            }
            return error("conversion_error", "{\".tag\":\"conversion_error\"}");
        } finally {
            image.delete();
        }
    }

    private Response delete(String path) throws IOException {
        File file = stored(path);
        if (!file.isFile()) {
            return notFound("path_lookup");
        }
        byte[] metadata = metadata(file, path, true);
        file.delete();
        return answer(200, ("{\"metadata\":" + new String(metadata, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Dropbox paths are case-insensitive, so files are kept under the lower-case path.
     */
    private File stored(String path) {
        return new File(root, path.toLowerCase(Locale.ROOT));
    }

    /**
     * Width and height of the DSC bounding box, or null where the file has none.
     */
    private static double[] boundingBox(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher box = BOUNDING_BOX.matcher(line);
                if (box.find()) {
                    return new double[]{
                            Integer.parseInt(box.group(3)) - Integer.parseInt(box.group(1)),
                            Integer.parseInt(box.group(4)) - Integer.parseInt(box.group(2))};
                }
            }
        }
        return null;
    }

    private static byte[] metadata(File file, String path, boolean tagged) throws IOException {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = time.format(new Date(file.lastModified()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator json = JSON.createGenerator(out)) {
            json.writeStartObject();
            if (tagged) {
                json.writeStringField(".tag", "file");
            }
            json.writeStringField("name", file.getName());
            json.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
            json.writeStringField("path_display", path);
            json.writeStringField("id", "id:" + Integer.toHexString(file.getCanonicalPath().hashCode()));
            json.writeStringField("client_modified", modified);
            json.writeStringField("server_modified", modified);
            json.writeStringField("rev", String.format("%016x", file.lastModified()));
            json.writeNumberField("size", file.length());
            json.writeEndObject();
        }
        return out.toByteArray();
    }

    private static Response notFound(String tag) {
        return error(tag + "/not_found/", "{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}");
    }

    private static Response error(String summary, String error) {
        String body = "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}";
        return answer(409, body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Response answer(int status, byte[] body, String apiResult) {
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (apiResult != null) {
            headers.put("Dropbox-API-Result", Collections.singletonList(apiResult));
        }
        return new Response(status, new ByteArrayInputStream(body), headers);
    }

    /**
     * A top-level string field of a JSON argument; for a tagged union, its tag.
     */
    private static String field(String json, String name) throws IOException {
        try (JsonParser parser = JSON.createParser(json)) {
            parser.nextToken();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String key = parser.getCurrentName();
                JsonToken value = parser.nextToken();
                if (key.equals(name)) {
                    if (value == JsonToken.START_OBJECT) {
                        parser.nextToken();
                        parser.nextToken();
                    }
                    return parser.getText();
                }
                parser.skipChildren();
            }
        }
        return null;
    }
}

// Part of the stand-in for the app's server: invokeStream, the file downloads of YumFileTransfer.
package stubserver;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Request {..., data:{serviceName, inputData:{imgUrl, type, downloadType}}}: serves data/files/<imgUrl><type>
 * with Content-Type, Content-Disposition and Content-Length. With downloadType "stream" the body starts with
 * the 40 zero bytes that the download manager's downloadStream variants check and strip.
 */
final class InvokeStreamEndpoint implements StubServer.Endpoint {
    private static final int HEADER_LEN = 40;

    @Override
    public void handle(Exchange ex) throws IOException {
        Map<String, Object> req;
        try {
            req = Json.object(ex.body);
        } catch (IllegalArgumentException e) {
            ex.fail(400, "not a JSON object: " + e.getMessage());
            return;
        }
        String id = Json.str(req, "data", "inputData", "imgUrl");
        String type = Json.str(req, "data", "inputData", "type");
        String downloadType = Json.str(req, "data", "inputData", "downloadType");
        String name = id + (type == null || type.isEmpty() ? "" : type.startsWith(".") ? type : "." + type);
        ex.summary = Json.str(req, "data", "serviceName") + " " + name + " " + downloadType;
        Path dir = ex.server.dataDir().resolve("files");
        Path f = dir.resolve(name).normalize();
        if (id == null || !dir.equals(f.getParent()) || !Files.isRegularFile(f)) {
            ex.fail(404, "no file " + name);
            return;
        }
        byte[] content = Files.readAllBytes(f);
        int skip = "stream".equalsIgnoreCase(downloadType) ? HEADER_LEN : 0;
        byte[] body = new byte[skip + content.length];
        System.arraycopy(content, 0, body, skip, content.length);
        String mime = URLConnection.guessContentTypeFromName(name);
        ex.file(mime == null ? "application/octet-stream" : mime, name, body);
    }
}

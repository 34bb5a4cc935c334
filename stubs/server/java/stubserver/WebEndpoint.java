// Part of the stand-in for the app's server: the web pages outside /mas/mobile (e.g. the debug page).
package stubserver;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/** Serves data/web/<path> for {virtualDir}/<path>, e.g. /kfc/debug/index.html. */
final class WebEndpoint implements StubServer.Endpoint {
    @Override
    public void handle(Exchange ex) throws IOException {
        Path root = ex.server.dataDir().resolve("web");
        Path f = root.resolve(ex.endpoint.replaceFirst("^/", "")).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            ex.fail(404, "no page " + ex.endpoint);
            return;
        }
        String mime = URLConnection.guessContentTypeFromName(f.toString());
        ex.send(200, mime == null ? "application/octet-stream" : mime, null, Files.readAllBytes(f));
    }
}

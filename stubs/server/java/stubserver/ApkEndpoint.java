// Part of the stand-in for the app's server: apk/<file>, the published APK download.
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Serves data/apk/<file> (any small file stands for the APK). */
final class ApkEndpoint implements StubServer.Endpoint {
    @Override
    public void handle(Exchange ex) throws IOException {
        Path dir = ex.server.dataDir().resolve("apk");
        String name = ex.endpoint.substring(ex.endpoint.indexOf('/') + 1);
        Path f = dir.resolve(name).normalize();
        ex.summary = name;
        if (!ex.endpoint.contains("/") || !f.getParent().equals(dir) || !Files.isRegularFile(f)) {
            ex.fail(404, "no APK " + name);
            return;
        }
        ex.file("application/vnd.android.package-archive", name, Files.readAllBytes(f));
    }
}

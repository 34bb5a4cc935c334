// Part of the stand-in for the app's server: downloadMobiletDiff, the resource zip built at request time.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips data/resources/<published version>/<mobilet>/ under a folder named <mobilet>/, holding the files that
 * differ from the client's version (localVer) when the data has that version, else all of them. mobilet and
 * localVer come from the JSON body (POST, MobiletDownloadDiffRequest) or the query (GET). In config.js,
 * ${server}, ${port} and ${virtualDirectory} become the address the request came to, ${pushPort} the
 * setting stub.server.pushPort (18830), the MQTT broker's port.
 */
final class ResourceEndpoint implements StubServer.Endpoint {
    @Override
    public void handle(Exchange ex) throws IOException {
        Map<String, Object> req = null;
        try {
            req = ex.body.isEmpty() ? null : Json.object(ex.body);
        } catch (IllegalArgumentException e) {
            ex.summary += " (body not JSON)";
        }
        String mobilet = req != null && Json.str(req, "mobilet") != null ? Json.str(req, "mobilet") : ex.query.get("mobilet");
        String localVer = req != null && Json.str(req, "localVer") != null ? Json.str(req, "localVer") : ex.query.get("localVer");
        String version = ex.server.published().getProperty("resourceVersion");
        Path dir = ex.server.resourceDir(version, mobilet);
        ex.summary = mobilet + " " + localVer + " -> " + version;
        if (dir == null || !Files.isDirectory(dir)) {
            ex.fail(404, "no resources " + version + " for " + mobilet);
            return;
        }
        Path old = localVer == null ? null : ex.server.resourceDir(localVer, mobilet);
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        String base = ex.baseUrl();
        String hostPort = base.substring("http://".length(), base.length() - ex.server.virtualDir().length());
        int colon = hostPort.lastIndexOf(':');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(mobilet + "/"));
            for (Path f : files) {
                String rel = dir.relativize(f).toString().replace('\\', '/');
                byte[] bytes = Files.readAllBytes(f);
                Path was = old == null ? null : old.resolve(rel);
                if (was != null && Files.isRegularFile(was) && Arrays.equals(bytes, Files.readAllBytes(was))) continue;
                if (rel.equals("config.js")) {
                    bytes = new String(bytes, StandardCharsets.UTF_8)
                            .replace("${server}", colon < 0 ? hostPort : hostPort.substring(0, colon))
                            .replace("${port}", colon < 0 ? "80" : hostPort.substring(colon + 1))
                            .replace("${virtualDirectory}", ex.server.virtualDir())
                            .replace("${pushPort}", System.getProperty("stub.server.pushPort", "18830"))
                            .getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(mobilet + "/" + rel));
                zip.write(bytes);
                count++;
            }
        }
        ex.summary += " (" + count + " of " + files.size() + " files)";
        ex.file("application/zip", mobilet + "-" + version + ".zip", out.toByteArray());
    }
}

// Part of the stand-in for the app's server: mobiletMetaByServer / mobiletMeta, the upgrade check.
package stubserver;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Compares the request's apkVersion and resouceVersion with what data/published.properties publishes.
 * errorCode 2024 (forced) / 2025 (optional) for a newer APK, else 2023 for newer resources, else 0;
 * 2005 for a request it cannot read or a mobilet it does not publish.
 */
final class MetaEndpoint implements StubServer.Endpoint {
    @Override
    public void handle(Exchange ex) throws IOException {
        Map<String, Object> req;
        try {
            req = Json.object(ex.body);
        } catch (IllegalArgumentException e) {
            ex.summary += " => 2005";
            ex.json(answer(null, "2005", "Unreadable request: " + e.getMessage(), Json.obj()));
            return;
        }
        String mobilet = Json.str(req, "mobilet");
        String apkVer = Json.str(req, "apkVersion");
        String resVer = Json.str(req, "resouceVersion");
        ex.summary = mobilet + " apk " + apkVer + " res " + resVer;
        Properties pub = ex.server.published();
        String pubRes = pub.getProperty("resourceVersion", "0");
        String pubApk = pub.getProperty("apkVersion", "0");
        String service = Json.str(req, "data", "serviceName");
        Path dir = ex.server.resourceDir(pubRes, mobilet);
        Map<String, Object> data = Json.obj("resouceId", mobilet);
        String code;
        String message;
        if (dir == null || !Files.isDirectory(dir)) {
            code = "2005";
            message = "Unknown mobilet " + mobilet;
        } else if (compare(apkVer, pubApk) < 0) {
            boolean forced = Boolean.parseBoolean(pub.getProperty("apkForced", "false"));
            String file = pub.getProperty("apkFile", "kfc-" + pubApk + ".apk");
            Path apk = ex.server.dataDir().resolve("apk").resolve(file);
            code = forced ? "2024" : "2025";
            message = "Version " + pubApk + " of the app is available" + (forced ? " and required." : ". Install it now?");
            data.put("apkContainerVersion", pubApk);
            data.put("apkContainerUrl", ex.baseUrl() + "/mas/mobile/apk/" + file);
            data.put("apkSize", Files.exists(apk) ? String.valueOf(Files.size(apk)) : null);
        } else if (compare(resVer, pubRes) < 0) {
            code = "2023";
            message = "Resources " + pubRes + " are available.";
            data.put("resouceContainerVersion", pubRes);
            data.put("resouceContainerUrl", ex.baseUrl() + "/mas/mobile/downloadMobiletDiff?mobilet="
                    + URLEncoder.encode(mobilet, StandardCharsets.UTF_8)
                    + (resVer == null ? "" : "&localVer=" + URLEncoder.encode(resVer, StandardCharsets.UTF_8)));
        } else {
            code = "0";
            message = "Up to date.";
        }
        ex.summary += " => " + code;
        ex.json(answer(service, code, message, data));
    }

    private static Map<String, Object> answer(String service, String code, String message, Map<String, Object> data) {
        return Json.obj("status", "ok", "serviceName", service, "errorCode", code, "errorMessage", message, "data", data);
    }

    /** Dotted versions, part by part: numbers as numbers, others as text, missing parts as 0 ("1.2" < "1.10"). */
    static int compare(String a, String b) {
        String[] x = a == null || a.isEmpty() ? new String[] {"0"} : a.split("\\.");
        String[] y = b == null || b.isEmpty() ? new String[] {"0"} : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].trim() : "0";
            String q = i < y.length ? y[i].trim() : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? new java.math.BigInteger(p).compareTo(new java.math.BigInteger(q))
                    : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }
}

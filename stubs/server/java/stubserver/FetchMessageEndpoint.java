// Part of the stand-in for the app's server: fetchMessage, the pull of a pushed message.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * GET ?reqJSON={"requestName":null,"head":{},"body":{"messageId","deviceId"}}: answers
 * {retCode:0, data:{messageId, pushDate, messageType, content}} from data/messages.json (an array),
 * retCode 1 for an unknown messageId, 2 for an unreadable reqJSON.
 */
final class FetchMessageEndpoint implements StubServer.Endpoint {
    @Override
    public void handle(Exchange ex) throws IOException {
        String reqJson = ex.query.get("reqJSON");
        ex.summary = String.valueOf(reqJson);
        Map<String, Object> req;
        try {
            req = Json.object(reqJson);
        } catch (IllegalArgumentException e) {
            ex.json(Json.obj("retCode", 2, "message", "unreadable reqJSON: " + e.getMessage()));
            return;
        }
        String id = Json.str(req, "body", "messageId");
        Object all = Json.parse(Files.readString(ex.server.dataDir().resolve("messages.json"), StandardCharsets.UTF_8));
        for (Object m : (Iterable<?>) all) {
            if (id != null && id.equals(Json.str(m, "messageId"))) {
                ex.json(Json.obj("retCode", 0, "data", m));
                return;
            }
        }
        ex.json(Json.obj("retCode", 1, "message", "no message " + id));
    }
}

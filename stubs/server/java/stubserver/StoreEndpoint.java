// Part of the stand-in for the app's server: logUser, postLog, postUsageProfile, logEvent, postCrashLog.
package stubserver;

import java.io.IOException;

/** Stores each JSON object it receives in data/received/<endpoint>.log and answers {"status":"ok"}. */
final class StoreEndpoint implements StubServer.Endpoint {
    @Override
    public void handle(Exchange ex) throws IOException {
        try {
            Json.object(ex.body);
        } catch (IllegalArgumentException e) {
            ex.summary += " !! not JSON";
            ex.json(Json.obj("status", "error", "message", "not a JSON object: " + e.getMessage()));
            return;
        }
        ex.server.store(ex.endpoint, ex.body);
        ex.json(Json.obj("status", "ok"));
    }
}

// Part of the stand-in for the app's server: syncTS, the server's clock.
package stubserver;

import java.io.IOException;

/** Answers {"responseData":{"currentTs":ms}} with this machine's clock plus the server's clock offset. */
final class SyncTsEndpoint implements StubServer.Endpoint {
    @Override
    public void handle(Exchange ex) throws IOException {
        long now = System.currentTimeMillis() + ex.server.clockOffset();
        ex.summary = "currentTs " + now + " (offset " + ex.server.clockOffset() + ")";
        ex.json(Json.obj("responseData", Json.obj("currentTs", now)));
    }
}

// Part of the stand-in for the app's server: invokeService, dispatched by data.serviceName.
package stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request {deviceType, language, platform, mobilet, dataType, data:{serviceName, inputData}}; answers
 * {status:"ok", serviceName, data} from the registered service, or {status:"error", serviceName, errorCode, message}.
 */
final class InvokeServiceEndpoint implements StubServer.Endpoint {
    @Override
    @SuppressWarnings("unchecked")
    public void handle(Exchange ex) throws IOException {
        Map<String, Object> req;
        try {
            req = Json.object(ex.body);
        } catch (IllegalArgumentException e) {
            ex.json(Json.obj("status", "error", "errorCode", "badRequest", "message", "not a JSON object: " + e.getMessage()));
            return;
        }
        String name = Json.str(req, "data", "serviceName");
        Object in = Json.path(req, "data", "inputData");
        Map<String, Object> input = in instanceof Map ? (Map<String, Object>) in : new LinkedHashMap<>();
        ex.summary = name + " " + Json.write(input);
        StubServer.Service service = ex.server.service(name);
        if (service == null) {
            ex.summary += " !! unknownService";
            ex.json(Json.obj("status", "error", "serviceName", name, "errorCode", "unknownService",
                    "message", "unknown service " + name));
            return;
        }
        try {
            ex.json(Json.obj("status", "ok", "serviceName", name, "data", service.call(input, req, ex.server)));
        } catch (StubServer.ServiceError e) {
            ex.summary += " !! " + e.code;
            ex.json(Json.obj("status", "error", "serviceName", name, "errorCode", e.code, "message", e.getMessage()));
        }
    }
}

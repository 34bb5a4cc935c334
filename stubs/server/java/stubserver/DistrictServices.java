// Part of the stand-in for the app's server: the invokeService services over data/districts.json.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** getDistrictsbyCity {citycode} -> [{districtcode, name}] from data/districts.json (keyed by citycode). */
final class DistrictServices {
    private DistrictServices() {
    }

    static void register(StubServer server) {
        server.service("getDistrictsbyCity", (input, request, s) -> {
            String city = Json.str(input, "citycode");
            if (city == null || city.isEmpty()) throw new StubServer.ServiceError("badRequest", "citycode missing");
            try {
                Object districts = Json.path(Json.parse(Files.readString(
                        s.dataDir().resolve("districts.json"), StandardCharsets.UTF_8)), city);
                return districts == null ? new ArrayList<>() : districts;
            } catch (IOException e) {
                throw new StubServer.ServiceError("serverError", e.toString());
            }
        });
    }
}

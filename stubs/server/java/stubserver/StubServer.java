// Part of the stand-in for the app's server: starts it, routes /mas/mobile/* to its handlers, prints each request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * The server the app reaches at {protocol}://{server}:{port}{virtualDir}/mas/mobile/... (the same paths
 * without the virtual dir are accepted too). Settings (system properties): stub.server.port (18080; 0 picks
 * a free one), stub.server.data (stubs/server/data), stub.server.virtualDir (/kfc), stub.server.clockOffset
 * (ms added to the time syncTS answers, 0), stub.server.pushPort (the MQTT broker port written into the
 * config.js it serves, 18830).
 */
public final class StubServer {
    /** One endpoint below /mas/mobile/, named by the first part of the path after it. */
    public interface Endpoint {
        void handle(Exchange ex) throws IOException;
    }

    /** One serviceName of invokeService: answers the request's data.inputData with what goes in "data". */
    public interface Service {
        Object call(Map<String, Object> input, Map<String, Object> request, StubServer server) throws ServiceError;
    }

    /** A service's refusal: invokeService answers {status:"error", errorCode, message}. */
    public static class ServiceError extends Exception {
        private static final long serialVersionUID = 1L;
        public final String code;

        public ServiceError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final String PUBLISHED = "published.properties";

    private final Path dataDir;
    private final int wantedPort;
    private final String virtualDir;
    private volatile long clockOffset = Long.getLong("stub.server.clockOffset", 0L);
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    /** From the system properties. */
    public StubServer() {
        this(Paths.get(System.getProperty("stub.server.data", "stubs/server/data")),
                Integer.getInteger("stub.server.port", 18080), System.getProperty("stub.server.virtualDir", "/kfc"));
    }

    public StubServer(Path dataDir, int port, String virtualDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.wantedPort = port;
        this.virtualDir = virtualDir == null || virtualDir.equals("/") ? "" : virtualDir;
        MetaEndpoint meta = new MetaEndpoint();
        endpoint("mobiletMetaByServer", meta);
        endpoint("mobiletMeta", meta);
        endpoint("downloadMobiletDiff", new ResourceEndpoint());
        endpoint("apk", new ApkEndpoint());
        StoreEndpoint store = new StoreEndpoint();
        for (String name : new String[] {"logUser", "postLog", "postUsageProfile", "logEvent", "postCrashLog"}) {
            endpoint(name, store);
        }
        endpoint("syncTS", new SyncTsEndpoint());
        endpoint("invokeService", new InvokeServiceEndpoint());
        endpoint("invokeStream", new InvokeStreamEndpoint());
        endpoint("fetchMessage", new FetchMessageEndpoint());
        endpoint("", new WebEndpoint());
        DistrictServices.register(this);
        SuperkfcServices.register(this);
    }

    public static void main(String[] args) {
        StubServer s = new StubServer().start();
        System.out.println("stub server: http://127.0.0.1:" + s.port() + s.virtualDir() + "/mas/mobile/ data "
                + s.dataDir());
    }

    public StubServer endpoint(String name, Endpoint e) {
        endpoints.put(name, e);
        return this;
    }

    public StubServer service(String serviceName, Service s) {
        services.put(serviceName, s);
        return this;
    }

    Service service(String serviceName) {
        return serviceName == null ? null : services.get(serviceName);
    }

    public synchronized StubServer start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot listen on 127.0.0.1:" + wantedPort, e);
        }
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http != null ? http.getAddress().getPort() : wantedPort;
    }

    public String virtualDir() {
        return virtualDir;
    }

    public Path dataDir() {
        return dataDir;
    }

    public long clockOffset() {
        return clockOffset;
    }

    public void setClockOffset(long ms) {
        clockOffset = ms;
    }

    /** What is published now (resourceVersion, apkVersion, apkForced, apkFile), read from the data dir on each call. */
    public Properties published() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataDir.resolve(PUBLISHED), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** Publishes a value (e.g. "resourceVersion", "1.1") in the data dir's published.properties. */
    public synchronized void publish(String key, String value) throws IOException {
        Properties p = published();
        p.setProperty(key, value);
        try (Writer w = Files.newBufferedWriter(dataDir.resolve(PUBLISHED), StandardCharsets.UTF_8)) {
            p.store(w, "published by the stand-in server");
        }
    }

    /** The web-app files of one version of a mobilet: data/resources/<version>/<mobilet>; null for a name that leaves it. */
    public Path resourceDir(String version, String mobilet) {
        Path root = dataDir.resolve("resources");
        if (version == null || mobilet == null || mobilet.isEmpty()) return null;
        Path p = root.resolve(version).resolve(mobilet).normalize();
        return p.startsWith(root) && !p.equals(root) ? p : null;
    }

    /** Appends one received body (one line) to data/received/<name>.log. */
    public synchronized void store(String name, String body) throws IOException {
        Path dir = Files.createDirectories(dataDir.resolve("received"));
        Files.writeString(dir.resolve(name + ".log"), body.replaceAll("[\r\n]+", " ") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The bodies received so far at one endpoint, oldest first. */
    public synchronized List<String> received(String name) throws IOException {
        Path f = dataDir.resolve("received").resolve(name + ".log");
        return Files.exists(f) ? Files.readAllLines(f, StandardCharsets.UTF_8) : Collections.emptyList();
    }

    /** Copies a data dir (e.g. stubs/server/data into a test's temp dir) so versions can be published there. */
    public static Path copyData(Path from, Path to) throws IOException {
        List<Path> all = new ArrayList<>();
        try (Stream<Path> s = Files.walk(from)) {
            // what an earlier run received stays behind
            s.filter(p -> !from.relativize(p).startsWith("received")).forEach(all::add);
        }
        for (Path p : all) {
            Path t = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) Files.createDirectories(t);
            else Files.copy(p, t);
        }
        return to;
    }

    private void serve(HttpExchange http) throws IOException {
        String path = http.getRequestURI().getPath();
        String rest = path;
        if (!virtualDir.isEmpty() && rest.startsWith(virtualDir + "/")) rest = rest.substring(virtualDir.length());
        String prefix = "/mas/mobile/";
        String name = rest.startsWith(prefix) ? rest.substring(prefix.length()) : rest;
        Endpoint e = endpoints.get(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        Exchange ex = new Exchange(this, http, name);
        try {
            if (e == null) ex.fail(404, "no endpoint " + path);
            else e.handle(ex);
        } catch (RuntimeException | IOException err) {
            ex.summary += " !! " + err;
            if (ex.status() == 0) ex.fail(500, err.toString());
        } finally {
            http.close();
            String s = ex.summary.replaceAll("\\s+", " ");
            System.out.println(ex.method + " " + path + " " + (s.length() > 160 ? s.substring(0, 157) + "..." : s)
                    + " -> " + ex.status());
        }
    }
}

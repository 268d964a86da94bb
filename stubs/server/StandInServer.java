// Stands in for the company's dispatch server (plain HTTP, the methods of TaxifoneServiceClient) and,
// over HTTPS by host name, for the web hosts the app names (so far config.example's properties file).

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One process, two listeners: the dispatch methods by path on the HTTP port, and the web hosts by
 * "host/path prefix" on the HTTPS port. Settings: -Dstubs.http.port (8887), -Dstubs.https.port (443),
 * -Dstubs.dir (the folder of config.properties and users.properties), -Dstubs.keystore and
 * -Dstubs.keystore.password (the PKCS12 key pair for HTTPS).
 */
public final class StandInServer {

    /** A request as a handler sees it: host without port, query parameters decoded (first value wins). */
    record Request(String method, String host, String path, Map<String, String> params, Headers headers, String body) {
        String param(String name) {
            return params.getOrDefault(name, "");
        }
    }

    record Reply(int status, String contentType, String body, Map<String, String> headers) {
        static Reply xml(Xml xml) {
            return new Reply(200, "text/xml; charset=UTF-8", xml.document(), Map.of());
        }

        static Reply text(int status, String body) {
            return new Reply(status, "text/plain; charset=UTF-8", body, Map.of());
        }
    }

    interface Handler {
        Reply handle(Request request) throws IOException;
    }

    static final String CONFIG_USER = "CONFIG_USER_PLACEHOLDER";
    static final String CONFIG_PASSWORD = "CONFIG_PASSWORD_PLACEHOLDER";
    private static final Pattern COMPANY_FILE = Pattern.compile("/config/company_([^/]+)\\.properties");

    private final int httpPort;
    private final Map<String, String> config;
    private final UserStore users;
    /** Rides created by /call, for the methods that follow a ride. */
    private final RideStore rides = new RideStore();
    private final HomeMethods home;
    /** Dispatch methods on the HTTP port, by path. */
    private final Map<String, Handler> methods = new HashMap<>();
    /** Web hosts on the HTTPS port, by "host/path prefix"; the longest matching prefix wins. */
    private final Map<String, Handler> webRoutes = new HashMap<>();

    StandInServer(int httpPort, Path settingsDir) throws IOException {
        this.httpPort = httpPort;
        this.config = readSettings(settingsDir.resolve("config.properties"));
        this.users = UserStore.seeded(readSettings(settingsDir.resolve("users.properties")));
        methods.put("/config", this::config);
        methods.put("/login", this::login);
        methods.put("/checkAuth", this::checkAuth);
        new CallMethods(config, users, rides, settingsDir).register(methods, webRoutes);
        new AccountMethods(users).register(methods, webRoutes);
        new PaymentMethods(users).register(methods, webRoutes);
        new RideMethods(users, rides).register(methods);
        webRoutes.put("config.example/config/", this::companyProperties);
        AddressMethods.register(webRoutes, settingsDir);
        home = new HomeMethods(config, users, rides, new Places(settingsDir.resolve("places.csv")),
                settingsDir.resolve("taxis.csv"), httpPort);
        home.register(methods, webRoutes);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("stubs.http.port", 8887);
        int httpsPort = Integer.getInteger("stubs.https.port", 443);
        String address = System.getProperty("stubs.address", "127.0.0.1");
        Path settingsDir = Path.of(System.getProperty("stubs.dir", "stubs/server"));
        File keystore = new File(System.getProperty("stubs.keystore", "target/stubs/server.p12"));
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();

        StandInServer server = new StandInServer(httpPort, settingsDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        http.createContext("/", exchange -> server.serve(exchange, "http", server::dispatch));
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
        https.createContext("/", exchange -> server.serve(exchange, "https", server::web));
        https.setExecutor(Executors.newCachedThreadPool());
        // The fare lookup's own port (plain HTTP, by host name like the HTTPS hosts).
        HttpServer fareLookup = HttpServer.create(new InetSocketAddress(address, Integer.getInteger("stubs.fare.port", 8699)), 0);
        fareLookup.createContext("/", exchange -> server.serve(exchange, "http", server::web));
        fareLookup.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        fareLookup.start();
        log("stand-in server: http on " + httpPort + ", https on " + httpsPort + ", settings from " + settingsDir);
    }

    // ---- dispatch methods (HTTP port) ----

    private Reply dispatch(Request r) throws IOException {
        Handler handler = methods.get(r.path());
        if (handler == null) {
            log("unsupported dispatch method: " + r.path());
            return failure("Método não suportado: " + r.path());
        }
        return handler.handle(r);
    }

    private Reply config(Request r) {
        Xml xml = new Xml().add("status", 1);
        config.forEach(xml::add);
        return Reply.xml(home.rideCounters(r, xml).add("error", ""));
    }

    private Reply login(Request r) {
        String action = r.param("action");
        if (!action.equals("login")) {
            return failure("Ação não suportada: " + action);
        }
        UserStore.User u = users.byEmail(r.param("email"));
        if (u == null || u.passwordHash.isEmpty() || !u.passwordHash.equals(r.param("password"))) {
            return failure("E-mail ou senha inválidos.");
        }
        if (!u.pinValidated) {
            return Reply.xml(new Xml().add("status", 2).add("pin", u.pin));
        }
        return AccountMethods.account(u, "");
    }

    /** The account a stored sign-in names: password_status 1 when it has no password yet, with its e-mail. */
    private Reply checkAuth(Request r) {
        UserStore.User u = users.byMobileFacebookOrCompany(r.param("mobile"), r.param("fcbk"),
                r.param("companyid"), r.param("re"));
        if (u == null) {
            return failure("Usuário não encontrado.");
        }
        return Reply.xml(new Xml().add("status", 1).add("password_status", u.passwordHash.isEmpty() ? 1 : 0)
                .add("email", u.email));
    }

    private static Reply failure(String error) {
        return Reply.xml(new Xml().add("status", 0).add("error", error));
    }

    // ---- web hosts (HTTPS port) ----

    private Reply web(Request r) throws IOException {
        String target = r.host() + r.path();
        String best = null;
        for (String prefix : webRoutes.keySet()) {
            if (target.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? Reply.text(404, "No stand-in for " + target + "\n") : webRoutes.get(best).handle(r);
    }

    /** The company's properties file (read by PropertiesUpdater): sends the app to this server's HTTP port. */
    private Reply companyProperties(Request r) {
        Matcher file = COMPANY_FILE.matcher(r.path());
        if (!file.matches()) {
            return Reply.text(404, "No such file: " + r.path() + "\n");
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString((CONFIG_USER + ":" + CONFIG_PASSWORD).getBytes(UTF_8));
        if (!expected.equals(r.headers().getFirst("Authorization"))) {
            return new Reply(401, "text/plain; charset=UTF-8", "Authorization required\n",
                    Map.of("WWW-Authenticate", "Basic realm=\"config\""));
        }
        return Reply.text(200, "# company " + file.group(1) + "\nhostsPref=localhost\nportPrefClient=" + httpPort + "\n");
    }

    // ---- plumbing ----

    private void serve(HttpExchange exchange, String scheme, Handler router) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String query = uri.getRawQuery();
        Request request = new Request(exchange.getRequestMethod(), host, uri.getPath(), params(query),
                exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        Reply reply;
        try {
            reply = router.handle(request);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace(System.out);
            reply = Reply.text(500, "Stand-in error: " + e + "\n");
        }
        byte[] body = reply.body().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        reply.headers().forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        log("[" + scheme + " " + host + "] " + request.method() + " " + uri.getRawPath()
                + (query == null ? "" : "?" + query) + " -> " + reply.status());
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return params;
    }

    /** A UTF-8 properties file, its entries in file order. */
    static Map<String, String> readSettings(Path file) throws IOException {
        Map<String, String> ordered = new LinkedHashMap<>();
        Properties reader = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                ordered.put((String) key, (String) value);
                return super.put(key, value);
            }
        };
        try (Reader in = Files.newBufferedReader(file, UTF_8)) {
            reader.load(in);
        }
        return ordered;
    }

    private static SSLContext sslContext(File keystore, char[] password) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, password), password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void log(String line) {
        System.out.println(LocalTime.now().withNano(0) + " " + line);
    }
}

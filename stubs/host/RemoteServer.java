// Stand-in for the outside servers (invoice-cloud gateway, message/device service, tax platform,
// CA issuing, company look-up...): one small HTTP server on 127.0.0.1, on a free port, started by
// the runner. Handlers work from the request and the state the scenario seeds under "remote".
// The base-URL settings point at it, and the JVM proxy sends every other address to a dead port.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;

public final class RemoteServer {
    /** Answers a request: the returned object goes back as JSON (a String as it is). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A request: its path, query parameters and body, and the seeded state (shared by all handlers). */
    public static final class Request {
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final String body;
        public final JSONObject state;

        Request(String path, String rawQuery, String body, JSONObject state) {
            this.path = path;
            this.body = body;
            this.state = state;
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        public JSONObject json() {
            return JSON.parseObject(body);
        }
    }

    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();
    /** Settings (config_type, config_key) holding a base URL; the runner points them here. */
    private static final List<String[]> BASE_URLS = new ArrayList<>();

    static {
        // the invoice-cloud gateway (AwsFpyService), host.FpyCloud
        baseUrl("dim_imc_config_fpy", "url");
        on("/base/oauth/token", FpyCloud::token);
        on("/allele/tenant/query", FpyCloud::tenant);
        on("/allele/ep/actived", FpyCloud::activedEps);
        on("/allele/qrcode/create", FpyCloud::qrcode);
        on("/m3/bill/firmament/auth/update/company", FpyCloud::updateCompany);
        on("/license/product/num", FpyCloud::licence);
        on("/license/permission/sync", FpyCloud::licence);
        // CA issuing, the tax platform and the company look-up, host.OrgServices
        baseUrl("bdm_ca", "url");
        on("/ca/apply", OrgServices::caApply);
        on("/ca/update", OrgServices::caUpdate);
        baseUrl("bdm_lqpt", "url");
        on("/lqpt/test", OrgServices::lqptTest);
        on("/lqpt/init", OrgServices::lqptInit);
        baseUrl("bdm_company_query", "url");
        on("/company/query", OrgServices::companies);
        // e-tax accounts and the AI widget on the invoice cloud, the tax platform's vehicle lock: host.AccountServices
        on("/allele/login/check", AccountServices::loginCheck);
        on("/allele/account/default", AccountServices::setDefault);
        on("/allele/account/save", AccountServices::saveAccounts);
        on("/allele/account/save/result", AccountServices::saveResult);
        on("/allele/account/query", AccountServices::queryAccount);
        on("/ai/customer/info", AccountServices::aiInfo);
        on("/lqpt/vehicle/lockunlock", AccountServices::vehicleLockUnlock);
        // the message service (SendMsg2Imac), host.Imac
        baseUrl("bdm_imac", "url");
        on("/imac/qrkey/sync", Imac::syncQrKey);
        // the mail sign-in service (SendMsgEmailOutLookService), host.MailServer
        baseUrl("mail", "outlook_oauth_url");
        on("/{}/oauth2/v2.0/token", MailServer::token);
        // the device service (RequestUtils), host.Ismc
        baseUrl("bdm_ismc", "url");
        on("/ismc/TrusteeServerInfo", Ismc::cabinets);
        on("/ismc/GetLyActive", Ismc::active);
        on("/ismc/SyncUKeyQuota", Ismc::ukeyQuota);
        on("/ismc/SyncLyServerQuota", Ismc::serverQuota);
    }

    private static HttpServer server;
    private static JSONObject state = new JSONObject();

    private RemoteServer() {
    }

    static void baseUrl(String configType, String configKey) {
        BASE_URLS.add(new String[]{configType, configKey});
    }

    static void on(String path, Handler handler) {
        HANDLERS.put(path, handler);
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Before each run: starts the server once, sets the proxy guard, takes the scenario's "remote"
     * state and seeds the base-URL settings the scenario does not set itself.
     */
    public static synchronized void prepare(JSONObject remote) throws IOException {
        if (server == null) {
            try (ServerSocket dead = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                for (String scheme : new String[]{"http", "https"}) {
                    System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                    System.setProperty(scheme + ".proxyPort", String.valueOf(dead.getLocalPort()));
                }
            }
            System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", RemoteServer::serve);
            server.start();
        }
        state = remote == null ? new JSONObject() : JSON.parseObject(remote.toJSONString());
        long id = 0L; // negative ids leave the ids the run gives out as they are
        for (String[] setting : BASE_URLS) {
            id--;
            boolean given = Store.all("invsm_param_configuration").stream().anyMatch(row ->
                    setting[0].equals(row.getString("config_type")) && setting[1].equals(row.getString("config_key")));
            if (!given) {
                DynamicObject row = DynamicObject.create("invsm_param_configuration");
                row.set("id", id);
                row.set("config_type", setting[0]);
                row.set("config_key", setting[1]);
                row.set("config_value", url());
                Store.seed(row);
            }
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getPath();
        Handler handler = HANDLERS.get(path);
        if (handler == null && path.indexOf('/', 1) > 0) {
            // a handler on "/{}/..." takes any first path segment (the tenant of a sign-in URL)
            handler = HANDLERS.get("/{}" + path.substring(path.indexOf('/', 1)));
        }
        int status = 200;
        String answer;
        if (handler == null) {
            status = 404;
            answer = "no such service";
        } else {
            try {
                synchronized (RemoteServer.class) {
                    Object result = handler.handle(new Request(path, exchange.getRequestURI().getRawQuery(), body, state));
                    answer = result instanceof String ? (String) result : JSON.toJSONString(result);
                }
            } catch (Exception e) {
                status = 500;
                answer = String.valueOf(e);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

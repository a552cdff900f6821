// Part of the outside-server stand-in, for mail: the SMTP server a scenario seeds under "remote":
// {"smtp": {"port": p, "users": [{"email", "user", "password"}]}}, a served SMTP server package
// (GreenMail) on 127.0.0.1 that takes only the seeded users' logins; and the mail sign-in service
// (OAuth client credentials, served by host.RemoteServer): a token for a client seeded under
// "remote": {"mailClients": [{"tenantId", "clientId", "clientSecret"}]}, refused otherwise.
package host;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

final class MailServer {
    private MailServer() {
    }

    /** Starts the seeded SMTP server, or returns null when the scenario seeds none. */
    static GreenMail start(JSONObject remote) {
        JSONObject smtp = remote == null ? null : remote.getJSONObject("smtp");
        if (smtp == null) {
            return null;
        }
        GreenMail server = new GreenMail(new ServerSetup(smtp.getIntValue("port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        for (Object u : smtp.getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            server.setUser(user.getString("email"), user.getString("user"), user.getString("password"));
        }
        server.start();
        return server;
    }

    /** POST /{tenant}/oauth2/v2.0/token with a form body (grant_type, client_id, client_secret). */
    static Object token(RemoteServer.Request request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String tenant = request.path.substring(1, request.path.indexOf('/', 1));
        JSONArray clients = request.state.getJSONArray("mailClients");
        for (Object c : clients == null ? new JSONArray() : clients) {
            JSONObject client = (JSONObject) c;
            if (tenant.equals(client.getString("tenantId")) && client.getString("clientId").equals(form.get("client_id"))
                    && client.getString("clientSecret").equals(form.get("client_secret"))
                    && "client_credentials".equals(form.get("grant_type"))) {
                // Unlike the real token endpoint, which needs a scope parameter for client
                // credentials and issues a JWT, this ignores scope and returns a random UUID as
                // the token.
                return Map.of("token_type", "Bearer", "expires_in", 3599, "access_token", UUID.randomUUID().toString());
            }
        }
        return Map.of("error", "invalid_client", "error_description", "unknown client, secret or tenant: " + tenant);
    }
}

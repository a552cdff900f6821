// Part of the outside-server stand-in: the SMTP server a scenario seeds under "remote": {"smtp":
// {"port": p, "users": [{"email", "user", "password"}]}}, a served SMTP server package (GreenMail)
// on 127.0.0.1 that takes only the seeded users' logins.
package host;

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
}

/*
 * Drives the mail settings form through Scenarios.run: the connection test for plain SMTP, modern
 * authentication and OAuth type 1, template loading, number generation and the required-field
 * check on save. The SMTP server and the OAuth sign-in clients are declared under "remote" in each
 * scenario, and the form talks to them as configured there. Each step's reaction is read from the
 * returned log.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * The mail settings form (custommail.MailSettingPlugin and its helper) through the runner.
 */
class MailSettingTest {

    private static String mail(String rest) {
        return Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin.custommail.MailSettingPlugin\", \"form\": \"bdm_mail\", " + rest + "}");
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket so the scenario's
     * SMTP server can listen on that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void connectionTestChecksFieldsThenLogsInToTheServer() throws Exception {
        int port = freePort();
        // Four clicks in order: no user name, a server address holding non-ASCII text, a wrong
        // password answered with SMTP code 535, then the right password.
        String out = mail("\"remote\": {\"smtp\": {\"port\": " + port + ", \"users\": [{\"email\": \"ap@example.com\", \"user\": \"ap\", \"password\": \"pw1\"}]}},"
                + " \"steps\": [{\"click\": \"testing\"}, {\"set\": {\"username\": \"ap\", \"password\": \"bad\", \"serveraddress\": \"邮件.local\", \"sendemail\": \"ap@example.com\"}},"
                + " {\"click\": \"testing\"}, {\"set\": {\"serveraddress\": \"127.0.0.1\", \"port\": " + port + "}}, {\"click\": \"testing\"},"
                + " {\"set\": {\"password\": \"pw1\"}}, {\"click\": \"testing\"}]");
        assertTrue(out.contains("tip: 请按要求填写“用户账号”。"), out);
        assertTrue(out.contains("tip: 服务器地址不能包含文字。"), out);
        assertTrue(out.contains("error: 邮箱服务器连接失败：535"), out);
        // A loading message comes before the success message.
        assertTrue(out.contains("value password = pw1\nloading: 正在连接邮箱服务器。\nsuccess: 邮箱服务器连接成功。"), out);
    }

    @Test
    void clearedAccountFieldsAreRequired() {
        // a cleared field read as "null" and passed its check
        String out = mail("\"steps\": [{\"set\": {\"username\": null, \"password\": null, \"serveraddress\": null, \"sendemail\": \"a@b.c\"}},"
                + " {\"click\": \"testing\"}, {\"set\": {\"username\": \"ap\"}}, {\"click\": \"testing\"}, {\"set\": {\"password\": \"pw\"}}, {\"click\": \"testing\"}]");
        assertTrue(out.contains("tip: 请按要求填写“用户账号”。\nvalue username = ap\ntip: 请按要求填写“密码”。\nvalue password = pw\ntip: 请按要求填写“服务器地址”。"), out);
    }

    @Test
    void modernAuthenticationChecksOnlyTheTenantSetting() {
        // Turning modernauth on makes the test look only for a mail_auth_tenant configuration row,
        // without contacting a server; both runs use the same steps.
        String steps = "\"steps\": [{\"set\": {\"modernauth\": true}}, {\"click\": \"testing\"}]";
        assertTrue(mail("\"data\": {\"invsm_param_configuration\": [{\"id\": 1, \"config_type\": \"mail\", \"config_key\": \"mail_auth_tenant\", \"config_value\": \"t1\"}]}, " + steps)
                .contains("success: 邮箱服务器连接成功。"));
        assertTrue(mail(steps).contains("tip: 未配置现代认证参数信息(不是现代认证邮箱请勿开启)"));
    }

    @Test
    void oauthTypeOneFetchesATokenFromTheSignInService() {
        // Three clicks: an empty tenant, a wrong secret for tenant t1, then the secret registered
        // for client c1.
        String out = mail("\"remote\": {\"mailClients\": [{\"tenantId\": \"t1\", \"clientId\": \"c1\", \"clientSecret\": \"s1\"}]},"
                + " \"steps\": [{\"set\": {\"oauthtype\": \"1\"}}, {\"click\": \"testing\"}, {\"set\": {\"tenantid\": \"t1\", \"clientid\": \"c1\", \"clientsecret\": \"bad\"}},"
                + " {\"click\": \"testing\"}, {\"set\": {\"clientsecret\": \"s1\"}}, {\"click\": \"testing\"}]");
        assertTrue(out.contains("tip: tenantid is empty"), out);
        assertTrue(out.contains("error: unknown client, secret or tenant: t1"), out);
        assertTrue(out.contains("value clientsecret = s1\nloading: 正在连接邮箱服务器。\nsuccess: 邮箱服务器连接成功。"), out);
    }

    @Test
    void newMailTakesTheNextZeroPaddedNumber() {
        // Each run on a fresh form logs the generated number on its first line; two runs in a row
        // must give consecutive numbers.
        String first = mail("\"steps\": []").split("\n")[0];
        String second = mail("\"steps\": []").split("\n")[0];
        assertTrue(first.matches("value number = \\d{6}"), first);
        // substring(15) drops the 15 characters of "value number = ", so that e.g. 000041 followed
        // by 000042 passes.
        assertEquals(Long.parseLong(first.substring(15)) + 1, Long.parseLong(second.substring(15)), second);
    }

    @Test
    void chosenTemplateBodyFillsTheEditor() {
        // Template 000009 does not exist, so the first close only closes the dialog; 000007
        // matches record 5 and fills the editor with its mailbody_tag.
        String out = mail("\"data\": {\"bdm_mail\": [{\"id\": 5, \"number\": \"000007\", \"mailbody_tag\": \"<p>hi</p>\"}]},"
                + " \"steps\": [{\"click\": \"mailshow\"}, {\"close\": {\"returnData\": \"000009\"}}, {\"click\": \"mailshow\"}, {\"close\": {\"returnData\": \"000007\"}}]");
        assertTrue(out.contains("form shown: bdm_mail_show Modal"), out);
        assertTrue(out.contains("form closed: bdm_mail_show\nform shown"), out);
        assertTrue(out.contains("editor text \"<p>hi</p>\": mailbodyedit"), out);
    }

    @Test
    void saveNamesTheMissingFields() {
        String out = mail("\"steps\": [{\"op\": \"save\"}, {\"set\": {\"sendemail\": \"a@b.c\", \"serveraddress\": \"127.0.0.1\"}}, {\"op\": \"save\"}]");
        // The missing fields are joined with an underscore in one tip, and the save is cancelled
        // until both are set.
        assertTrue(out.contains("tip: 请填写：发件邮箱_服务器地址\noperation save cancelled"), out);
        assertTrue(out.contains("saved new bdm_mail"), out);
    }
}

/*
 * Checks SMTP settings by opening and closing an authenticated connection, and returns an error
 * message instead of throwing.
 */
package kd.imc.bdm.common.helper;

import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 邮箱设置
 */
public class MailSettingHelper {

    private static final Log LOGGER = LogFactory.getLog(MailSettingHelper.class);

    /**
     * 用邮箱设置的服务器地址、端口、账号和密码连接 SMTP 服务器：成功返回空串，否则返回错误信息
     */
    public static String testMailServer(DynamicObject mailSetting) {
        Properties props = new Properties();
        // Authentication is always on, and both connect and read time out after 10000 ms, so an
        // unreachable host fails in about ten seconds instead of hanging.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        int port = mailSetting.getInt("port");
        try (Transport transport = Session.getInstance(props).getTransport("smtp")) {
            // An unset port (0) is passed as -1, which makes JavaMail use the protocol's default
            // port.
            transport.connect(mailSetting.getString("serveraddress"), port == 0 ? -1 : port,
                    mailSetting.getString("username"), mailSetting.getString("password"));
            return "";
        } catch (MessagingException e) {
            // Only MessagingException is turned into a returned message; an empty string means the
            // connect succeeded.
            LOGGER.error("testMailServer", e);
            return ResManager.loadKDString("邮箱服务器连接失败：", "MailSettingHelper_0", "imc-bdm-common", new Object[0]) + e.getMessage();
        }
    }
}

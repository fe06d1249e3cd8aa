// Stand-in for the monitoring server's mail sender: sends plain text over SMTP with the mail server settings.
package com.adventnet.me.opmanager.server.util;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class OpManagerUtil {

    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return INSTANCE;
    }

    /** Sends message to every address of toAddresses; the stand-in ignores the arguments given as null. */
    public void sendMail(String attachment, String message, String mailType, String ccAddresses, String subject,
            String[] toAddresses, String fromAddress, String replyTo) throws MessagingException {
        Properties settings = RelationalMailServer.getInstance().getMailServerSettings(1);
        if (settings == null) {
            throw new MessagingException("No mail server settings");
        }
        Properties smtp = new Properties();
        smtp.setProperty("mail.smtp.host", settings.getProperty("host", "localhost"));
        smtp.setProperty("mail.smtp.port", settings.getProperty("port", "25"));
        MimeMessage mail = new MimeMessage(Session.getInstance(smtp));
        mail.setFrom(new InternetAddress(fromAddress));
        for (String to : toAddresses) {
            mail.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        }
        mail.setSubject(subject);
        mail.setText(message);
        Transport.send(mail);
    }
}

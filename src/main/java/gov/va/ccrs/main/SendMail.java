/*
 * Sends one plain-text notice. The SMTP host, port and auth settings come from PropertiesHelper's
 * config file, and the login, addresses and text come from the Email. Success is logged at INFO.
 * Any failure, from an unreadable settings file to a refused connection, propagates to the caller,
 * and then nothing is logged.
 */
package gov.va.ccrs.main;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.PropertiesHelper;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;

public class SendMail {
  /*
   * Send the notice that email holds over SMTP with SSL, as the mail.smtp settings say
   */
  public static void notifyEmail(final Email email) throws Exception {
    Properties props = new Properties();
    props.put("mail.smtp.host", PropertiesHelper.getProperty("mail.smtp.host"));
    props.put("mail.smtp.socketFactory.port", PropertiesHelper.getProperty("mail.smtp.socketFactory.port"));
    // A fixed SSL socket factory makes the connection encrypted from its first byte (SMTPS),
    // rather than upgraded later with STARTTLS.
    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
    props.put("mail.smtp.auth", PropertiesHelper.getProperty("mail.smtp.auth"));
    props.put("mail.smtp.port", PropertiesHelper.getProperty("mail.smtp.port"));

    // JavaMail calls this authenticator only when the session needs a login, which the
    // mail.smtp.auth setting decides.
    Session session = Session.getInstance(props, new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(email.getUserName(), email.getPassword());
      }
    });

    Message message = new MimeMessage(session);
    message.setFrom(new InternetAddress(email.getFrom()));
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
    message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(email.getToCC()));
    message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(email.getToBCC()));
    message.setSubject(email.getSubject());
    message.setText(email.getBodyText());
    // Opens the connection, sends the message and closes the connection in one call.
    Transport.send(message);
    LogHelper.Log(Level.INFO, "Mail sent: " + email.getSubject());
  }
}

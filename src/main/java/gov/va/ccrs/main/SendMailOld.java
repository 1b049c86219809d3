/*
 * Sends one fixed email over SMTP with SSL, using a host, ports, credentials, sender, recipients,
 * subject and text all read once from properties in the static initializer. main builds JavaMail
 * session properties from those fields, authenticates with the stored user name and password, and
 * sends a plain-text message. A failure while reading properties is only logged, while a
 * MessagingException during sending is rethrown unchecked and ends the program.
 */
package gov.va.ccrs.main;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.PropertiesHelper;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;

public class SendMailOld 
{
    private static String _smtpHost;
    private static String _smtpSocketFactoryPort;
    private static String _smtpAuth;
    private static String _smtpPort;

    private static String _mailUserName;
    private static String _mailPassword;
    private static String _mailFrom;
    private static String _mailTo;
    private static String _mailSubject;
    private static String _mailText;


    static {
      // If reading stops partway, later fields stay null, and Properties.put then throws
      // NullPointerException for them in main before anything is sent.
      try {
        LogHelper.Log(Level.INFO, "Tryig to read properties using PropertiesHelper");
        _smtpHost = PropertiesHelper.getProperty("mail.smtp.host");
        _smtpSocketFactoryPort = PropertiesHelper.getProperty("mail.smtp.socketFactory.port");
        _smtpAuth = PropertiesHelper.getProperty("mail.smtp.auth");
        _smtpPort = PropertiesHelper.getProperty("mail.smtp.port");
        _mailUserName = PropertiesHelper.getProperty("mail.username");
        _mailPassword = PropertiesHelper.getProperty("mail.password");
        _mailFrom = PropertiesHelper.getProperty("mail.from");
        _mailTo = PropertiesHelper.getProperty("mail.to");
        _mailSubject = PropertiesHelper.getProperty("mail.subject");
        _mailText = PropertiesHelper.getProperty("mail.text");
      } catch (IOException ex) {
        LogHelper.Log(Level.ERROR, ex);
      } catch (Exception e) {
          LogHelper.Log(Level.ERROR, e);
      }
    }

    public static void main(String args[]) 
    {
      Properties props = new Properties();

      props.put("mail.smtp.host", _smtpHost);
      props.put("mail.smtp.socketFactory.port", _smtpSocketFactoryPort);
      // Forces the SMTP connection through an SSL socket on the socket-factory port.
      props.put("mail.smtp.socketFactory.class",
            "javax.net.ssl.SSLSocketFactory");
      props.put("mail.smtp.auth", _smtpAuth);
      props.put("mail.smtp.port", _smtpPort);

      // getDefaultInstance returns a JVM-wide shared session, so the properties and authenticator
      // from the first call are the ones used.
      Session session = Session.getDefaultInstance(props,
          new Authenticator() {
              @Override
              protected PasswordAuthentication getPasswordAuthentication() {
                  return new PasswordAuthentication(_mailUserName, _mailPassword);
              }
          });

        try 
        {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(_mailFrom));
            // parse accepts a comma-separated list, so mail.to may name several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(_mailTo));
            message.setSubject(_mailSubject);
            message.setText(_mailText);

            Transport.send(message);

            System.out.println("Done");
        } 
        catch (MessagingException e) 
        {
            // Wrapping in RuntimeException ends main with a stack trace instead of returning
            // quietly.
            throw new RuntimeException(e);
        }
    }
}

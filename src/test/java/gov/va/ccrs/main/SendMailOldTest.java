/*
 * Runs SendMailOld.main against a local SMTPS server built from config.properties while standard
 * output is captured. It then checks how the printed output ends and the one mail that arrived.
 */
package gov.va.ccrs.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import gov.va.ccrs.stubs.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class SendMailOldTest {
  /*
   * SendMailOld mails mail.subject and mail.text to mail.to over SMTPS, then prints Done
   */
  @Test
  void sendsTheConfiguredMailAndPrintsDone() throws Exception {
    Properties settings = StandIns.load("config.properties");
    GreenMail smtp = StandIns.startSmtp(settings);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush sends each println straight to the buffer, and the finally block restores
    // System.out even if main throws.
    System.setOut(new PrintStream(printed, true));
    try {
      SendMailOld.main(new String[0]);
    } finally {
      System.setOut(out);
    }

    MimeMessage[] mails = smtp.getReceivedMessages();
    smtp.stop();
    // endsWith allows other lines before Done, such as the line that the server's delivery hook
    // prints for each mail it takes.
    assertTrue(printed.toString().endsWith("Done" + System.lineSeparator()));
    assertEquals(1, mails.length);
    // Only the first TO recipient is compared, so mail.to must hold a single address, written as
    // InternetAddress.toString gives it back.
    assertEquals(settings.getProperty("mail.to"), mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
    assertEquals(settings.getProperty("mail.subject"), mails[0].getSubject());
    assertEquals(settings.getProperty("mail.text"), GreenMailUtil.getBody(mails[0]));
  }
}

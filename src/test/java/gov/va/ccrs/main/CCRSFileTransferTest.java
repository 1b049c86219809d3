/*
 * Runs the whole CCRSFileTransfer.main against a local FTP server and a local SMTPS server, both
 * started once for the class. Each test checks which files moved and which notices arrived. The
 * written config points sftpPath at a local outbox, the upload source, and downloadTargetFolder at
 * a local inbox. The FTP home holds upload and outgoing folders. The tests share the temporary
 * folder and the servers, so each test clears the outbox itself, and purgeMail empties the
 * mailboxes before every test.
 */
package gov.va.ccrs.main;

import static gov.va.ccrs.main.TestSettings.names;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import gov.va.ccrs.stubs.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CCRSFileTransferTest {
  /**
   * Static, so one folder serves every test in the class; JUnit creates it before startServers
   * runs.
   */
  @TempDir
  static Path _dir;
  /**
   * The settings exactly as written to the config file, used to read the expected addresses and
   * notice texts.
   */
  private static Properties _settings;
  private static FtpServer _ftp;
  private static GreenMail _smtp;

  /*
   * Start the FTP and SMTP stand-ins, with the local folders and the FTP server's files in a temporary folder
   */
  @BeforeAll
  static void startServers() throws Exception {
    // Must come before the servers start, because they take their host, port, user and password
    // from these settings; the call also points -Dconfig at the written file for the program.
    _settings = TestSettings.use("config.properties", _dir,
        "sftpPath", _dir.resolve("outbox").toString(), "downloadTargetFolder", _dir.resolve("inbox").toString());
    // The FTP side needs both folders to exist; ftp/outgoing/folder is there to check that a
    // subfolder is not downloaded.
    Files.createDirectories(_dir.resolve("ftp/upload"));
    Files.createDirectories(_dir.resolve("ftp/outgoing/folder"));
    Files.createDirectories(_dir.resolve("inbox"));
    _ftp = StandIns.startFtp(_settings, _dir.resolve("ftp").toFile());
    _smtp = StandIns.startSmtp(_settings);
  }

  /*
   * Stop the stand-ins
   */
  @AfterAll
  static void stopServers() {
    _ftp.stop();
    _smtp.stop();
  }

  /*
   * Forget the mails of an earlier test
   */
  @BeforeEach
  void purgeMail() throws Exception {
    // received compares whole lists, so mails left over from an earlier test would make every
    // mailbox check fail.
    _smtp.purgeEmailFromAllMailboxes();
  }

  /*
   * One run uploads each local file, downloads each remote file but not a folder, and mails To, CC and BCC after each
   */
  @Test
  void uploadsDownloadsAndMailsANoticeAfterEach() throws Exception {
    Files.createDirectories(_dir.resolve("outbox"));
    Files.write(_dir.resolve("outbox/a.csv"), new byte[] {1, 2, 3});
    Files.write(_dir.resolve("outbox/b.zip"), new byte[] {4, 5});
    Files.write(_dir.resolve("ftp/outgoing/c.csv"), new byte[] {6});
    Files.write(_dir.resolve("ftp/outgoing/d.zip"), new byte[] {7, 8});

    CCRSFileTransfer.main(new String[0]);

    assertEquals(Set.of("a.csv", "b.zip"), names(_dir.resolve("ftp/upload")));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(_dir.resolve("ftp/upload/a.csv")));
    assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(_dir.resolve("ftp/upload/b.zip")));
    assertArrayEquals(new byte[] {6}, Files.readAllBytes(_dir.resolve("inbox/c.csv")));
    assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(_dir.resolve("inbox/d.zip")));
    assertFalse(Files.exists(_dir.resolve("inbox/folder")));
    // Each address must get exactly two notices, upload first and then download, so the order of
    // the jobs is part of the check.
    for (String to : new String[] {"mail.to", "mail.to.cc", "mail.to.bcc"}) {
      assertEquals(List.of(notice("upload"), notice("download")), received(_settings.getProperty(to)));
    }
  }

  /*
   * Without the local folder the upload fails and mails nothing, but the download still runs and mails its notice
   */
  @Test
  void failedUploadSendsNoUploadNotice() throws Exception {
    // An earlier test may have left files in the outbox; they are deleted and the folder removed,
    // so the program finds no local folder.
    File outbox = _dir.resolve("outbox").toFile();
    File[] left = outbox.listFiles();
    // listFiles gives null when the folder is already absent, and the loop then does nothing.
    for (int i = 0; left != null && i < left.length; i++) {
      left[i].delete();
    }
    outbox.delete();
    Files.write(_dir.resolve("ftp/outgoing/e.csv"), new byte[] {9});

    CCRSFileTransfer.main(new String[0]);

    assertArrayEquals(new byte[] {9}, Files.readAllBytes(_dir.resolve("inbox/e.csv")));
    // The list must hold only the download notice, which shows that the failed upload mailed
    // nothing.
    assertEquals(List.of(notice("download")), received(_settings.getProperty("mail.to")));
  }

  /*
   * A file that the server refuses to send is skipped and the rest still come; a rejected login, and a
   * file that the server refuses to store, fail the transfer. No failed job mails its notice
   */
  @Test
  void refusedTransfersSendNoNotice() throws Exception {
    // createDirectories returns the folder even when it already exists; the folder is then emptied
    // so no earlier file gets uploaded here.
    Path outbox = Files.createDirectories(_dir.resolve("outbox"));
    for (File left : outbox.toFile().listFiles()) {
      left.delete();
    }
    // The link points at a path that is never created, so gone.csv names a file whose contents the
    // server cannot read.
    Path gone = Files.createSymbolicLink(_dir.resolve("ftp/outgoing/gone.csv"), _dir.resolve("missing.csv"));
    Files.write(_dir.resolve("ftp/outgoing/f.csv"), new byte[] {10});
    CCRSFileTransfer.main(new String[0]);
    // Removed right after the run, so the broken link cannot affect later runs or tests.
    Files.delete(gone);
    assertArrayEquals(new byte[] {10}, Files.readAllBytes(_dir.resolve("inbox/f.csv")));
    assertFalse(Files.exists(_dir.resolve("inbox/gone.csv")));

    // A copy of the settings with another password makes the restarted server reject the program,
    // which still logs in with the original password from the config file.
    Properties other = new Properties();
    other.putAll(_settings);
    other.setProperty("sftpPassword", "not-" + _settings.getProperty("sftpPassword"));
    // startFtp fixes the user when it builds a server, so changing the password takes a new
    // server; the original one is started again for the third run.
    _ftp.stop();
    _ftp = StandIns.startFtp(other, _dir.resolve("ftp").toFile());
    CCRSFileTransfer.main(new String[0]);
    _ftp.stop();
    _ftp = StandIns.startFtp(_settings, _dir.resolve("ftp").toFile());

    Files.write(outbox.resolve("g.csv"), new byte[] {11});
    // Moving the upload folder out of the FTP home leaves the program no remote folder to store
    // g.csv in.
    Files.move(_dir.resolve("ftp/upload"), _dir.resolve("upload"));
    CCRSFileTransfer.main(new String[0]);
    // Both moves are undone and g.csv deleted, so the shared folders are as they were for the
    // other tests.
    Files.move(_dir.resolve("upload"), _dir.resolve("ftp/upload"));
    Files.delete(outbox.resolve("g.csv"));
    // This list covers all three runs together: exactly one upload notice and one download notice,
    // in that order.
    assertEquals(List.of(notice("upload"), notice("download")), received(_settings.getProperty("mail.to")));
  }

  /*
   * The subject and text of a notice as the settings give them
   */
  private static String notice(String job) {
    // For job "upload" this reads mail.upload.subject and mail.upload.text and joins them with ":
    // ", the same shape that received builds from a mail.
    return _settings.getProperty("mail." + job + ".subject") + ": " + _settings.getProperty("mail." + job + ".text");
  }

  /*
   * The subject and text of each mail that reached address
   */
  private static List<String> received(String address) throws Exception {
    List<String> mails = new ArrayList<>();
    // Matches the mailbox owner's address exactly and takes every mail in that mailbox; each
    // recipient, BCC included, gets a mailbox of its own, so all three addresses are checked the
    // same way.
    for (MimeMessage mail : _smtp.findReceivedMessages(user -> user.getEmail().equals(address), message -> true).toArray(MimeMessage[]::new)) {
      mails.add(mail.getSubject() + ": " + GreenMailUtil.getBody(mail));
    }
    return mails;
  }
}

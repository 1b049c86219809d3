/*
 * Checks FTPHelper.getsFTPFiles with sftpPassword set to the empty string. The SFTP server is
 * started from the same settings, so it would accept that password; the check is that the local
 * folder stays empty and the remote file stays where it is.
 */
package gov.va.ccrs.main;

import static gov.va.ccrs.main.TestSettings.names;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.va.ccrs.stubs.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPHelperSftpEmptyPasswordTest {
  /*
   * With sftpPassword empty the call opens no session, even to a server that would take it, and fetches nothing
   */
  @Test
  void fetchesNothingWithAnEmptyPassword(@TempDir Path dir) throws Exception {
    Path local = dir.resolve("fetched");
    Path root = dir.resolve("sftp");
    Properties settings = TestSettings.use("stubs/sftp.properties", dir, "uploadTargetFolder", local + "/", "sftpPassword", "",
        "sftpKnownHosts", dir.resolve("known_hosts").toString());
    Files.createDirectories(root.resolve("inbox"));
    Files.write(root.resolve("inbox/a.zip"), new byte[] {1});
    SshServer sftp = StandIns.startSftp(settings, root.toFile());
    try {
      FTPHelper.getsFTPFiles();
    } finally {
      sftp.stop();
    }

    // The local folder is never created here, and names fails on a missing folder, so this check
    // passes only if the call itself makes the folder.
    assertEquals(Set.of(), names(local));
    // a.zip is still in inbox, so nothing was moved to an archive.
    assertEquals(Set.of("a.zip"), names(root.resolve("inbox")));
  }
}

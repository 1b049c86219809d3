/*
 * Runs FTPHelper.getsFTPFiles twice against a local SFTP server whose host key startSftp writes
 * into known_hosts. The first call runs with that file emptied and must leave the server's inbox
 * untouched. The second runs with the key restored and must fetch and archive the matching files.
 * Both calls share the folders, so the end state shows the effect of both.
 */
package gov.va.ccrs.main;

import static gov.va.ccrs.main.TestSettings.names;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.va.ccrs.stubs.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPHelperSftpTest {
  /*
   * The call refuses a server whose host key is not in sftpKnownHosts; else it empties the local folder,
   * fetches each file with the extension and moves it into the archive folder
   */
  @Test
  void fetchesAndArchivesTheFilesWithTheExtension(@TempDir Path dir) throws Exception {
    Path local = dir.resolve("fetched");
    Path root = dir.resolve("sftp");
    Path knownHosts = dir.resolve("known_hosts");
    Properties settings = TestSettings.use("stubs/sftp.properties", dir, "uploadTargetFolder", local + "/", "sftpKnownHosts", knownHosts.toString());
    Files.createDirectories(local);
    Files.createDirectories(root.resolve("inbox"));
    Files.createDirectories(root.resolve("archive"));
    // old.zip must be gone after the second call, which shows that the local folder is emptied
    // before fetching.
    Files.write(local.resolve("old.zip"), new byte[] {0});
    Files.write(root.resolve("inbox/a.zip"), new byte[] {1, 2});
    Files.write(root.resolve("inbox/b.zip"), new byte[] {3});
    // c.txt lacks the extension, so it must stay in inbox and never reach the local folder.
    Files.write(root.resolve("inbox/c.txt"), new byte[] {4});
    SshServer sftp = StandIns.startSftp(settings, root.toFile());
    try {
      // The key is saved and the file emptied, so the first call meets an unknown host; the key is
      // written back before the second call.
      byte[] key = Files.readAllBytes(knownHosts);
      Files.write(knownHosts, new byte[0]);
      FTPHelper.getsFTPFiles();
      assertEquals(Set.of("a.zip", "b.zip", "c.txt"), names(root.resolve("inbox")));
      Files.write(knownHosts, key);
      FTPHelper.getsFTPFiles();
    } finally {
      sftp.stop();
    }

    // Only the files from the second call are left locally: old.zip was removed, and c.txt never
    // came.
    assertEquals(Set.of("a.zip", "b.zip"), names(local));
    assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(local.resolve("a.zip")));
    assertArrayEquals(new byte[] {3}, Files.readAllBytes(local.resolve("b.zip")));
    assertEquals(Set.of("a.zip", "b.zip"), names(root.resolve("archive")));
    assertEquals(Set.of("c.txt"), names(root.resolve("inbox")));
  }
}

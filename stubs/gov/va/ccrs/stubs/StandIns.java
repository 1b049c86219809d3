/*
 * Stand-ins for the servers that the program talks to and that are not on this machine: an FTP
 * server (Apache FtpServer), an SMTP server with SSL from the first byte (GreenMail SMTPS, which
 * prints each mail it takes) and an SFTP server (Apache SSHD). They listen where the settings say,
 * take the user and password of the settings and keep their files in local folders; the SFTP one
 * writes its host key into the known_hosts file of the settings. They are not
 * part of the program: the README's start command and the tests run them.
 */
package gov.va.ccrs.stubs;

import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class StandIns {
  /*
   * Read a file of settings
   */
  public static Properties load(String file) throws IOException {
    Properties settings = new Properties();
    try (InputStream input = new FileInputStream(file)) {
      settings.load(input);
    }
    return settings;
  }

  /*
   * Start the FTP stand-in on sftpServer:sftpServerPort, with the folder root as the user's home
   */
  public static FtpServer startFtp(Properties settings, File root) throws Exception {
    BaseUser user = new BaseUser();
    user.setName(settings.getProperty("sftpUser"));
    user.setPassword(settings.getProperty("sftpPassword"));
    user.setHomeDirectory(root.getAbsolutePath());
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    FtpServerFactory factory = new FtpServerFactory();
    factory.getUserManager().save(user);
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress(settings.getProperty("sftpServer"));
    listener.setPort(Integer.parseInt(settings.getProperty("sftpServerPort")));
    factory.addListener("default", listener.createListener());
    FtpServer server = factory.createServer();
    server.start();
    return server;
  }

  /*
   * Start the SMTPS stand-in on mail.smtp.host:mail.smtp.port, with the key of stubs/stand-in.p12
   */
  public static GreenMail startSmtp(Properties settings) {
    System.setProperty("greenmail.tls.keystore.file", "stubs/stand-in.p12");
    System.setProperty("greenmail.tls.keystore.password", "changeit");
    GreenMail server = new GreenMail(new ServerSetup(Integer.parseInt(settings.getProperty("mail.smtp.port")),
        settings.getProperty("mail.smtp.host"), ServerSetup.PROTOCOL_SMTPS));
    server.setUser(settings.getProperty("mail.from"), settings.getProperty("mail.username"), settings.getProperty("mail.password"));
    UserManager users = server.getUserManager();
    MessageDeliveryHandler deliver = users.getMessageDeliveryHandler();
    users.setMessageDeliveryHandler((mail, to) -> {
      System.out.println("Mail for " + to + ": " + mail.getMessage().getSubject() + " | " + GreenMailUtil.getBody(mail.getMessage()));
      return deliver.handle(mail, to);
    });
    server.start();
    return server;
  }

  /*
   * Start the SFTP stand-in on sftpServer:sftpServerPort, with the folder root as the user's home,
   * and write its host key as the only entry of the file sftpKnownHosts
   */
  public static SshServer startSftp(Properties settings, File root) throws IOException, GeneralSecurityException {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost(settings.getProperty("sftpServer"));
    server.setPort(Integer.parseInt(settings.getProperty("sftpServerPort")));
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, password, session) ->
        user.equals(settings.getProperty("sftpUser")) && password.equals(settings.getProperty("sftpPassword")));
    server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(root.getAbsoluteFile().toPath()));
    server.start();
    KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
    Files.writeString(Paths.get(settings.getProperty("sftpKnownHosts")), "[" + server.getHost() + "]:" + server.getPort()
        + " " + PublicKeyEntry.toString(key.getPublic()) + "\n");
    return server;
  }

  /*
   * Start all three from config.properties and stubs/sftp.properties, with their files in work/ftp and work/sftp
   */
  public static void main(String[] args) throws Exception {
    Properties settings = load("config.properties");
    startFtp(settings, new File("work/ftp"));
    startSmtp(settings);
    startSftp(load("stubs/sftp.properties"), new File("work/sftp"));
    System.out.println("Stand-ins running: FTP, SMTPS and SFTP. Stop with Ctrl-C.");
    Thread.currentThread().join();
  }
}

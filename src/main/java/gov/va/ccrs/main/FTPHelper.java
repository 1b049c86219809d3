/*
 * Moves files between local folders and a remote server over two separate transports.
 * uploadFTPFiles and downloadFTPFiles use plain FTP through Apache Commons Net: each opens its own
 * connection, transfers in passive binary mode and returns true only when every file transferred.
 * getsFTPFiles uses SFTP through JSch: it empties the local target folder, opens a session and
 * channel, downloads each remote file with the configured extension and moves it into a remote
 * archive folder. All settings are static fields loaded once from properties in the static
 * initializer and shared by both paths, so the sftp-named server, user, password and port also
 * drive the FTP methods.
 */
package gov.va.ccrs.main;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.PropertiesHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Level;

public class FTPHelper {
    /**
     * One JSch instance serves every SFTP session; the known-hosts file is set on it again for
     * each connection.
     */
    private static JSch _jsch = new JSch();
    private static String _sftpServer;
    private static String _sftpUser;
    private static String _sftpPassw;
    /**
     * Serves as the local folder that uploads list and as the remote folder that SFTP downloads
     * and archives from.
     */
    private static String _sftpPath;
    /**
     * Serves as the remote folder for uploads and as the local destination for SFTP downloads;
     * SFTP appends the file name directly, while uploads insert a backslash.
     */
    private static String _targetFolder;
    private static String _fileExt;
 
    /**
     * Kept as text and parsed at connect time, so a non-numeric value throws NumberFormatException
     * there; a blank value means the library default.
     */
    private static String _sftpPort;
    private static String _sftpArchiveFolder;
    private static String _remoteSourceFolder;
    private static String _downloadTargetFolder;
    /**
     * When null, openSftpConnection falls back to ~/.ssh/known_hosts.
     */
    private static String _sftpKnownHosts;

    static {
      // A failure partway is only logged, and every field after the failing key stays null for the
      // methods below.
      try {
        LogHelper.Log(Level.INFO, "Tryig to read properties using PropertiesHelper");
        _sftpServer = PropertiesHelper.getProperty("sftpServer");
        _sftpUser = PropertiesHelper.getProperty("sftpUser");
        _sftpPassw = PropertiesHelper.getProperty("sftpPassword");
        _sftpPath = PropertiesHelper.getProperty("sftpPath");
        _targetFolder = PropertiesHelper.getProperty("uploadTargetFolder");
        _fileExt = PropertiesHelper.getProperty("CompressfileExt");
        _sftpPort = PropertiesHelper.getProperty("sftpServerPort");
        _sftpArchiveFolder = PropertiesHelper.getProperty("sftpArchiveFolderPath");
        _remoteSourceFolder = PropertiesHelper.getProperty("remoteSourceFolder");
        _downloadTargetFolder = PropertiesHelper.getProperty("downloadTargetFolder");
        _sftpKnownHosts = PropertiesHelper.getProperty("sftpKnownHosts");
      } catch (IOException ex) {
          LogHelper.Log(Level.ERROR, ex);
      } catch (Exception e) {
          LogHelper.Log(Level.ERROR, e);
      }
    }

    /*
     * Close sFTP Session
     */
    private static void closeSession(Session _session) {
        _session.disconnect();
    }

    /*
     * Open sFTP Channel
     */
    private static Channel openChannel(Session _session) throws JSchException {
        // The channel must be connected before it is cast and used for transfers.
        Channel channel = _session.openChannel("sftp");
        channel.connect();
        return channel;
    }

    /*
     * Close sFTP Channel
     */
    private static void closeChannel(Channel _channel) throws JSchException {
      _channel.disconnect();
    }

    /*
     * Move a downloaded file from the sFTP path into the archive folder
     */
    private static void archiveFiles(String _fileName, ChannelSftp _sftpChannel) throws SftpException {
      // Archiving runs only when the archive folder is non-blank, differs from the source folder
      // and is not root; otherwise the file stays where it was downloaded from.
      if (_sftpArchiveFolder.trim().length() > 0) {
        if (!_sftpArchiveFolder.equals(_sftpPath)) {
          if (!_sftpArchiveFolder.equals("/")) {
            // Both folders are taken relative to the home directory, with a slash added only when
            // home lacks one.
            String remoteFolder = _sftpChannel.getHome();
            // Changing into the source folder lets stat look up the bare file name.
            _sftpChannel.cd(remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpPath);     
            if (_sftpChannel.stat(_fileName) != null) {
              // With home "/home/u", path "in/", archive "arch/" and file "a.zip", this moves
              // "/home/u/in/a.zip" to "/home/u/arch/a.zip".
              _sftpChannel.rename(
                remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpPath + _fileName, 
                remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpArchiveFolder + _fileName);
            }

          }
        }
      }
    }

    /*
     * Open sFTP Channel
     */
    private static ChannelSftp opensFTPChannel(Channel _channel) throws SftpException {
      // Opens nothing new; it only casts, so the argument must be the sftp channel from
      // openChannel.
      return (ChannelSftp) _channel;
    }

    /*
     * Loop all files with the configured extension and download them to targetFolder
     */
    private static void getAllsFTPFiles(ChannelSftp _sftpChannel) throws SftpException {

        // For root the cd is skipped and the listing runs in the session's starting directory.
        if (!_sftpPath.trim().equals("/")) {
          _sftpChannel.cd(_sftpPath);
        }
        

      // The extension becomes a glob, e.g. ".txt" gives "*.txt", matched in the current remote
      // directory.
      Vector<ChannelSftp.LsEntry> list = _sftpChannel.ls("*" + _fileExt);
      for (ChannelSftp.LsEntry entry : list) {
        // Names with a slash or backslash, or equal to "." or "..", are skipped so no entry can
        // make get write outside the target folder.
        if (!isPlainFileName(entry.getFilename())) {
          LogHelper.Log(Level.WARN, "Skipping remote entry with invalid file name: " + entry.getFilename());
          continue;
        }
        _sftpChannel.get(entry.getFilename(), _targetFolder + entry.getFilename());
        // Archiving follows each get; if get throws, the loop stops and that file stays in the
        // source folder.
        archiveFiles(entry.getFilename(),_sftpChannel);
      }
    }

    /*
     * Check that a remote name is a single file name without any folder part
     */
    private static boolean isPlainFileName(String name) {
      // E.g. "a.zip" passes, while "../a.zip", "dir/a.zip", null and the empty string fail.
      return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
          && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /*
     * Close sFTP Channel
     */
    private static void exitsFTPChannel(ChannelSftp _sftpChannel) {
      _sftpChannel.exit(); 
    }

    /*
    * Delete all files from Local Folder
     */
    private static void removeFilesFromLocalFolder() throws IOException {
        // A relative path resolves against the process working directory.
        Path _path = Paths.get(_targetFolder);
     
        if (Files.exists(_path)) {
          // Only visitFile is overridden, so files are deleted at every depth while subfolders
          // themselves remain.
          Files.walkFileTree(_path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
             
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }     
          });
        } else {
          // createDirectory makes only the last path element, so it throws when the parent folder
          // is missing.
          Files.createDirectory(_path);   
        }
    }

    /*
    * Open sFTP session
     */
    private static Session openSftpConnection() throws JSchException {

      // A null or blank user, server or password fails before any network call.
      if (_sftpUser == null || _sftpServer == null || _sftpPassw == null || _sftpUser.trim().length() == 0 || _sftpServer.trim().length() == 0 || _sftpPassw.trim().length() == 0) {
        throw new JSchException("The sFTP User, Password or Server name can't Empty");
      }

        _jsch.setKnownHosts(_sftpKnownHosts != null ? _sftpKnownHosts : "~/.ssh/known_hosts");
        Session _session = _jsch.getSession(_sftpUser, _sftpServer);
        _session.setPassword(_sftpPassw);
        Properties _config = new Properties();
        // With strict checking, connect throws JSchException when the server key is missing from
        // the known-hosts file or does not match it.
        _config.put("StrictHostKeyChecking", "yes");
        _session.setConfig(_config);

        if (_sftpPort != null && _sftpPort.trim().length() > 0) {
          // Without a port setting the session keeps JSch's default of 22.
          _session.setPort(Integer.parseInt(_sftpPort));
        }
        
        _session.connect();
        return _session;
    }

  /**
   * Uploads each entry of the local _sftpPath folder to _targetFolder on the FTP server; errors
   * are caught and logged, so it returns false rather than throwing.
   */
  public static boolean uploadFTPFiles() throws Exception {
    boolean isSuccess = false;
    FTPClient ftpClient = new FTPClient();
    try {
      //Connect to the FTP server
      LogHelper.Log(Level.INFO, "_sftpServer =" + _sftpServer);
      LogHelper.Log(Level.INFO, "_sftpUser=" + _sftpUser);
      LogHelper.Log(Level.INFO, "_sftpPassword=****");
      LogHelper.Log(Level.INFO, "_sftpPath=" + _sftpPath);
      LogHelper.Log(Level.INFO, "_targetFolder=" + _targetFolder);
      LogHelper.Log(Level.INFO, "_fileExt = " + _fileExt);
      LogHelper.Log(Level.INFO, "_sftpPort = " + _sftpPort);
      LogHelper.Log(Level.INFO, "_sftpArchiveFolder = " + _sftpArchiveFolder);
      // FTP.DEFAULT_PORT is 21; a non-empty configured port replaces it.
      int port = FTP.DEFAULT_PORT;
      if (_sftpPort != null && !"".equals(_sftpPort)) {
        port = Integer.parseInt(_sftpPort);
      }
      ftpClient.connect(_sftpServer, port);
      // A rejected login becomes an IOException so the catch below logs it and false is returned.
      if (!ftpClient.login(_sftpUser, _sftpPassw)) {
        throw new IOException("FTP login failed: " + ftpClient.getReplyString());
      }
      // Passive mode has the client open data connections, and binary type keeps compressed file
      // bytes unchanged.
      ftpClient.enterLocalPassiveMode();
      ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
      boolean allUploaded = true;
      File folder = new File(_sftpPath);
      // listFiles returns null when the folder is missing or not a directory; the resulting
      // NullPointerException is caught below and gives false.
      for (File fileEntry : folder.listFiles()) {
        // E.g. target "in" and file "a.zip" give the remote name "in\a.zip".
        String remoteFile = _targetFolder + "\\" + fileEntry.getName();
        InputStream inputStream = new FileInputStream(fileEntry);

        LogHelper.Log(Level.INFO,"Start uploading file to CentralFee Inbound:" + fileEntry.getName());
        boolean done;
        try {
          done = ftpClient.storeFile(remoteFile, inputStream);
        } finally {
          // Closing in finally releases the local file even when storeFile throws.
          inputStream.close();
        }

        if (done) {
          LogHelper.Log(Level.INFO,"The file" + fileEntry.getName() + " is uploaded successfully.");
        } else {
          LogHelper.Log(Level.ERROR, "The file " + fileEntry.getName() + " could not be uploaded: " + ftpClient.getReplyString());
          // One failed file marks the run failed, but the loop still tries the rest.
          allUploaded = false;
        }
      }
      // An empty folder leaves allUploaded true, so success is reported with nothing sent.
      isSuccess = allUploaded;

    } catch (IOException ex) {
      LogHelper.Log(Level.INFO, "Error: " + ex.getMessage());
      ex.printStackTrace();
    } catch (Exception ex) {
      LogHelper.Log(Level.INFO, "Error: " + ex.getMessage());
      ex.printStackTrace();
    } finally {
      try {
        // Runs on every path; a logout or disconnect error is printed but does not change the
        // result.
        if (ftpClient.isConnected()) {
          ftpClient.logout();
          ftpClient.disconnect();
        }
      } catch (IOException ex) {
         ex.printStackTrace();
      }
    }

    return isSuccess;
  }

  /**
   * Downloads each plain file in _remoteSourceFolder into the local _downloadTargetFolder and
   * returns true only if all completed; IOExceptions are logged and give false, while other
   * exceptions reach the caller.
   */
  public static boolean downloadFTPFiles() throws Exception {
    boolean isSuccess = false;
    FTPClient ftpClient = new FTPClient();
    try {
      //Connect to the FTP server
      LogHelper.Log(Level.INFO, "_sftpServer =" + _sftpServer);
      LogHelper.Log(Level.INFO, "_sftpUser=" + _sftpUser);
      LogHelper.Log(Level.INFO, "_sftpPassword= ****");
      LogHelper.Log(Level.INFO, "_sftpPath="  + _sftpPath);
      LogHelper.Log(Level.INFO, "_remoteSourceFolder=" + _remoteSourceFolder);
      LogHelper.Log(Level.INFO, "_fileExt = " + _fileExt);
      LogHelper.Log(Level.INFO, "_sftpPort = " + _sftpPort);
      LogHelper.Log(Level.INFO, "_downloadTargetFolder = " + _downloadTargetFolder);

      int port = FTP.DEFAULT_PORT;
      if (_sftpPort != null && !"".equals(_sftpPort)) {
        port = Integer.parseInt(_sftpPort);
      }
      ftpClient.connect(_sftpServer, port);
      if (!ftpClient.login(_sftpUser, _sftpPassw)) {
        throw new IOException("FTP login failed: " + ftpClient.getReplyString());
      }
      ftpClient.enterLocalPassiveMode();
      ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

      //list the remote folder; directories are skipped below
      FTPFile[] files = ftpClient.mlistDir(_remoteSourceFolder);
      boolean allDownloaded = true;
      
      // A null or empty listing leaves allDownloaded true, so the method reports success.
      if(files != null && files.length > 0){
	      for(FTPFile ftpFile:files){
          if(!(ftpFile.isDirectory())) {
            // Rejected before any local file is created, so a name cannot point outside the
            // download folder.
            if (!isPlainFileName(ftpFile.getName())) {
              LogHelper.Log(Level.WARN, "Skipping remote entry with invalid file name: " + ftpFile.getName());
              continue;
            }
            File downloadFile = new File(_downloadTargetFolder, ftpFile.getName());

            // retrieveFileStream returns null when the server refuses the transfer; that file
            // counts as failed and no local file is created for it.
            InputStream inputStream = ftpClient.retrieveFileStream(_remoteSourceFolder + "/" + ftpFile.getName());
            if (inputStream == null) {
              LogHelper.Log(Level.ERROR, "File " + ftpFile.getName() + " could not be downloaded: " + ftpClient.getReplyString());
              allDownloaded = false;
              continue;
            }
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
            byte[] bytesArray = new byte[4096];
            int bytesRead = -1;
            try {
              // Copies in 4096-byte blocks until read returns -1 at end of stream.
              while ((bytesRead = inputStream.read(bytesArray)) != -1) {
                  outputStream.write(bytesArray, 0, bytesRead);
              }
            } finally {
              inputStream.close();
              outputStream.close();
            }
            // Must follow closing the stream and precede the next command, to read the server's
            // final reply for this transfer; skipping it would leave replies out of step for later
            // files.
            boolean success = ftpClient.completePendingCommand();

            if (success) {
                LogHelper.Log(Level.INFO, "File " + ftpFile.getName() + " has been downloaded successfully to " + _downloadTargetFolder + "\\" + ftpFile.getName());
            } else {
              LogHelper.Log(Level.ERROR, "File " + ftpFile.getName() + " could not be downloaded: " + ftpClient.getReplyString());
              allDownloaded = false;
            }            
          }
        }
      }
      isSuccess = allDownloaded;
    } catch (IOException ex) {
      LogHelper.Log(Level.INFO, "Error: " + ex.getMessage());
      ex.printStackTrace();
    } finally {
      try {
        if (ftpClient.isConnected()) {
          ftpClient.logout();
          ftpClient.disconnect();
        }
      } catch (IOException ex) {
         ex.printStackTrace();
      }
    }

    return isSuccess;
  }

    //Get all sFTP files from Server
    public static void getsFTPFiles() {
      //Open Session
      Session _session = null;
      // The local folder is cleared before connecting, so earlier files are gone even if the
      // connection then fails; only IOException, JSchException and SftpException are caught here.
      try {
          //Delete all files from Local Folder
          removeFilesFromLocalFolder();

          //Open Session
          _session = openSftpConnection();
          //Open Channel
          Channel _channel = openChannel(_session);

          //Open FTP Channel
          ChannelSftp _sftpChannel = opensFTPChannel(_channel);

          //Download All files from SFTP to Local Folder
          getAllsFTPFiles(_sftpChannel);

          //Close FTP channel
          exitsFTPChannel(_sftpChannel);

          //Close Channel
          closeChannel(_channel);

      } catch (IOException ex) {
        LogHelper.Log(Level.ERROR, ex);
      } catch (JSchException ex) {
        LogHelper.Log(Level.ERROR, ex);
      } catch (SftpException ex) {
        LogHelper.Log(Level.ERROR, ex);
      } finally {
          // Only a session that was created and is still connected is closed, whether or not the
          // download finished.
          if (_session != null && _session.isConnected()) {
              closeSession(_session);
          }
      }
    }
  }

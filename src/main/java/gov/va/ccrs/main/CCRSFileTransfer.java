/*
 * Runs one transfer job: it uploads local files over FTP, then downloads remote files, and sends a
 * notification email after each step that reports success. A false result from the upload does not
 * stop the download, but any exception from either step or from sending an email skips everything
 * after it and is only logged. Both emails use the same credentials, sender and recipients from
 * properties and differ only in their subject and body keys.
 */
package gov.va.ccrs.main;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.helpers.PropertiesHelper;

import org.apache.log4j.Level;

public class CCRSFileTransfer {
  public static void main(String[] args)
  {
    try
    {
      // True only when every local file was stored; false just suppresses the upload email.
      boolean success = FTPHelper.uploadFTPFiles();
      if (success) {
        SendMail.notifyEmail(getEmailDataForUpload());
      }
      
      // Runs whatever the upload returned; the flag is reused for the download result.
      success = FTPHelper.downloadFTPFiles();
      if (success) {
        SendMail.notifyEmail(getEmailDataForDownload());
      }
    } catch (Exception e) {
      // Any exception ends the run here, so a failure while mailing the upload notice also skips
      // the download.
      LogHelper.Log(Level.ERROR, e);
    }
  }

  /**
   * Only the subject and body property keys differ from getEmailDataForDownload.
   */
  private static Email getEmailDataForUpload() throws Exception {
    Email email = new Email();

    email.setUserName(PropertiesHelper.getProperty("mail.username"));
    email.setPassword(PropertiesHelper.getProperty("mail.password"));

    email.setFrom(PropertiesHelper.getProperty("mail.from"));
    email.setTo(PropertiesHelper.getProperty("mail.to"));
    email.setToCC(PropertiesHelper.getProperty("mail.to.cc"));
    email.setToBCC(PropertiesHelper.getProperty("mail.to.bcc"));
    email.setSubject(PropertiesHelper.getProperty("mail.upload.subject"));
    email.setBodyText(PropertiesHelper.getProperty("mail.upload.text"));
    return email;
  }
  
  private static Email getEmailDataForDownload() throws Exception {
    Email email = new Email();

    email.setUserName(PropertiesHelper.getProperty("mail.username"));
    email.setPassword(PropertiesHelper.getProperty("mail.password"));

    email.setFrom(PropertiesHelper.getProperty("mail.from"));
    email.setTo(PropertiesHelper.getProperty("mail.to"));
    email.setToCC(PropertiesHelper.getProperty("mail.to.cc"));
    email.setToBCC(PropertiesHelper.getProperty("mail.to.bcc"));
    email.setSubject(PropertiesHelper.getProperty("mail.download.subject"));
    email.setBodyText(PropertiesHelper.getProperty("mail.download.text"));
    return email;
  }
}

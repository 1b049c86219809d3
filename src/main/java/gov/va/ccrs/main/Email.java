/*
 * Holds the SMTP login and one message's sender, recipients, subject and text as plain strings.
 * The setters fill them, and SendMail.notifyEmail reads them to build the session credentials and
 * the message. Nothing here checks, trims or defaults a value, so a field that is never set stays
 * null.
 */
package gov.va.ccrs.main;

public class Email {
  /**
   * Read together with password only by SendMail's Authenticator, when the session asks for a
   * login.
   */
  private String userName;
  private String password;
  private String from;
  /**
   * SendMail parses this into an address list, and toCC and toBCC the same way, so one string can
   * name several recipients.
   */
  private String to;
  private String toCC;
  private String toBCC;
  /**
   * Also used in the INFO log line written after a successful send.
   */
  private String subject;
  private String bodyText;

  /*
   * Get the SMTP login's user name
   */
  public String getUserName() {
    return userName;
  }

  /*
   * Set the SMTP login's user name
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }

  /*
   * Get the SMTP login's password
   */
  public String getPassword() {
    return password;
  }

  /*
   * Set the SMTP login's password
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /*
   * Get the sender
   */
  public String getFrom() {
    return from;
  }

  /*
   * Set the sender
   */
  public void setFrom(String from) {
    this.from = from;
  }

  /*
   * Get the To recipients, comma separated
   */
  public String getTo() {
    return to;
  }

  /*
   * Set the To recipients, comma separated
   */
  public void setTo(String to) {
    this.to = to;
  }

  /*
   * Get the CC recipients, comma separated, may be empty
   */
  public String getToCC() {
    return toCC;
  }

  /*
   * Set the CC recipients, comma separated, may be empty
   */
  public void setToCC(String toCC) {
    this.toCC = toCC;
  }

  /*
   * Get the BCC recipients, comma separated, may be empty
   */
  public String getToBCC() {
    return toBCC;
  }

  /*
   * Set the BCC recipients, comma separated, may be empty
   */
  public void setToBCC(String toBCC) {
    this.toBCC = toBCC;
  }

  /*
   * Get the subject
   */
  public String getSubject() {
    return subject;
  }

  /*
   * Set the subject
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /*
   * Get the plain text body
   */
  public String getBodyText() {
    return bodyText;
  }

  /*
   * Set the plain text body
   */
  public void setBodyText(String bodyText) {
    this.bodyText = bodyText;
  }
}

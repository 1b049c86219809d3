/*
 * Sends every message and exception to one shared log4j logger named gov.va.ccrs, so its log4j
 * configuration decides where the output goes and which levels pass; exceptions go in as the
 * throwable, so their stack trace is logged too.
 */
package gov.va.ccrs.helpers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogHelper {
  private static Logger _logger = Logger.getLogger("gov.va.ccrs");

  /*
   * Log a message at the given level
   */
  public static void Log(Level level, String message) {
    _logger.log(level, message);
  }

  /*
   * Log an exception with its stack trace at the given level
   */
  public static void Log(Level level, Exception ex) {
    _logger.log(level, ex.getMessage(), ex);
  }
}

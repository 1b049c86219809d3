/*
 * Loads the settings file once, on the first call, and answers every later lookup from that copy,
 * so edits made to the file after that go unseen.
 */
package gov.va.ccrs.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesHelper {
  private static Properties _properties;

  /*
   * Read a setting of config.properties in the working folder, or of the file that -Dconfig names
   */
  public static synchronized String getProperty(String key) throws IOException {
    if (_properties == null) {
      Properties properties = new Properties();
      try (InputStream input = new FileInputStream(System.getProperty("config", "config.properties"))) {
        properties.load(input);
      }
      // Assigned only after a complete load, so a failed read leaves the cache null and the next
      // call tries again.
      _properties = properties;
    }
    return _properties.getProperty(key);
  }
}

/*
 * Makes settings for one test: use copies a base file, applies the given pairs, saves the result
 * as test.properties in dir and points the config system property at it for PropertiesHelper.
 */
package gov.va.ccrs.main;

import gov.va.ccrs.stubs.StandIns;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

class TestSettings {
  /*
   * Write the settings of base with some keys changed into dir, and point -Dconfig at them
   */
  static Properties use(String base, Path dir, String... keysAndValues) throws Exception {
    Properties settings = StandIns.load(base);
    // Reads the arguments as key, value pairs; an odd count makes the last key throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    Path file = dir.resolve("test.properties");
    try (OutputStream output = Files.newOutputStream(file)) {
      settings.store(output, null);
    }
    System.setProperty("config", file.toString());
    return settings;
  }

  /*
   * The names of the entries of a folder
   */
  static Set<String> names(Path folder) {
    // list gives null for a missing folder, which Set.of rejects, so the folder must exist.
    return Set.of(folder.toFile().list());
  }
}

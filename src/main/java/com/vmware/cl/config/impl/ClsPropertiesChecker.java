package com.vmware.cl.config.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * During version migration, the cls properties file could contain config values that were
 * defined in an older version and removed in the new version. Such obsolete properties could break
 * CLS start up, so {@link ClsPropertiesChecker} removes them from the properties file.
 *
 * The obsolete properties are removed line by line from the file on the filesystem.
 */
public class ClsPropertiesChecker {
   private static final Logger logger = LoggerFactory.getLogger(ClsPropertiesChecker.class
         .getName());
   private static final String FILE_URI_PREFIX = "file://";
   /** Obsolete property to remove from the properties file **/
   private static final String FORCE_HTTP_FOR_SYNC = "library.sync.forceHttp";

   /**
    * All the work happens in the constructor: load the file, then rewrite it only if it lives on
    * the filesystem and still holds the obsolete key. An IllegalStateException is thrown if
    * neither the path nor the classpath yields the file.
    */
   public ClsPropertiesChecker(String filename) {
      PropertiesConfiguration properties = null;
      try {
         // first approach with creating an object with a regular file
         properties = new PropertiesConfiguration(filename);
         logger.info("Loaded default properties file {}", properties.getBasePath());
      } catch (ConfigurationException ignore) {
      }
      // Reached only when loading by name threw a ConfigurationException.
      if (properties == null) {
         // fall back to loading the file from the classpath
         ClassPathResource resource = new ClassPathResource(filename);
         properties = new PropertiesConfiguration();
         try (InputStream in = resource.getInputStream()) {
            properties.load(in);
            logger.info("Loaded backup default properties file {} from {}", filename, resource);
         } catch (ConfigurationException | IOException e) {
            throw new IllegalStateException(String.format("Failure when opening file %s", filename),
                  e);
         }
      }
      String configPathUri = properties.getBasePath();
      if (configPathUri != null && configPathUri.toLowerCase().startsWith(FILE_URI_PREFIX)) {
         removeObsoleteProperties(properties);
      } else {
         logger.info("Not a customer or customer like setup, no need to verify the properties");
      }
   }

   private void removeObsoleteProperties(PropertiesConfiguration properties) {
      // Returning early leaves the file untouched when the key is absent, so a file without it is
      // never rewritten.
      if (!properties.containsKey(FORCE_HTTP_FOR_SYNC)) {
         return;
      }
      String configPathUri = properties.getBasePath();
      String configPath = configPathUri.substring(FILE_URI_PREFIX.length());
      logger.info("Filesystem path of the properties file {}", configPath);
      // Work on the raw lines instead of the loaded properties,
      // the file structure needs to be preserved, e.g. new lines
      List<String> lines = null;
      try {
         lines = Files.readAllLines(Paths.get(configPath));
      } catch (IOException e) {
         throw new IllegalStateException(String.format("IO failure when reading file %s", configPath), e);
      }
      // Matches lines that begin with the key exactly; a line with leading whitespace or a
      // commented-out copy is kept.
      lines.removeIf(s -> s.startsWith(FORCE_HTTP_FOR_SYNC));
      try {
         // Rewrites the whole file as UTF-8, ending each line with the platform line separator. A
         // malformed byte sequence on read also surfaces as an IOException.
         Files.write(Paths.get(configPath), lines);
      } catch (IOException e) {
         throw new IllegalStateException(String.format("IO failure when writing file %s", configPath), e);
      }
   }
}

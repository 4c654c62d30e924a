/*
 * Applies logging levels stored in the global registry under the log4e prefix to both log4j and
 * Log4NG, and sets up extra rolling file appenders inside the process run directory. configure
 * first undoes the levels it set on its previous call, using configuredLogger as its memory. It
 * then sets the root level and one level per LEVEL key, so it can be rerun whenever the registry
 * changes. The logToRunDir flag controls both the one-time Log4NG redirection into the run
 * directory and whether class-loader-specific appenders are created.
 */
package com.dalvaza.bee.log;

import com.dalvaza.bee.BeegistryObject;
import com.dalvaza.bee.GlobalBeegistry;
import com.dalvaza.bee.Queen;
import com.dalvaza.log4ng.Log4NG;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;

public class Log4JConfigurator extends BeegistryObject {
  private static Logger log = Logger.getLogger("exa.log");
  static String ROOT = "log4e";
  static String LEVEL = "LEVEL";
  static String APPEND = "APPEND";
  static String ADD = "ADD";
  static String LOGDIR = "LOGDIR";
  static GlobalBeegistry beegistry = GlobalBeegistry.instance();

  /**
   * Loggers set by the last configure call, mapped to the level it gave them; used only to decide
   * which levels to clear on the next call.
   */
  static HashMap<Logger, org.apache.log4j.Level> configuredLogger = new HashMap<Logger, org.apache.log4j.Level>();
  public static String patternLayout = null; 


  public static void configure() {
    configure(Logger.getRootLogger().getLoggerRepository());
  }

  @Override
  public void onPostBeegistryChange() {
    System.out.println("Updating logging configuration");
    configure();
  }

  /**
   * Once set, later configure calls never call Log4NG.logToRundir again, even if runDir or
   * processName has changed.
   */
  static boolean ngHasSetDaemon = false;

  public static String getMasterLevel() {
    return (String) beegistry.get(ROOT+".LEVEL", "info");
  }
  
  public static void configure(LoggerRepository repository) {
    String processRunDir = null;
    if (beegistry.hasKey("logToRunDir") && "true".equals((String) beegistry.get("logToRunDir", null))) {
      processRunDir = (String) beegistry.get("runDir", null)+"/"+beegistry.get("processName", null);
    }
    
    if (processRunDir != null && !ngHasSetDaemon) {
      ngHasSetDaemon = true;
      Log4NG.logToRundir(processRunDir);
    }
    // Reset loggers
    for (Map.Entry<Logger, org.apache.log4j.Level> entry : configuredLogger.entrySet()) {
      if(entry.getKey() == Logger.getRootLogger()) {
        continue;
      }
      // A level is cleared back to null, so the logger inherits again, only when it still holds
      // the value configure set. Levels changed by other code since then are left alone. The root
      // logger is skipped because its level is always reassigned below.
      if (entry.getValue() == entry.getKey().getLevel()) {
        entry.getKey().setLevel(null);
        Log4NG.setLevel(entry.getKey().getName(), null);
      }
    }
    configuredLogger.clear();
    // end logger reset

    log.info("Setting master level " +getMasterLevel());
    String masterLevelValue = getMasterLevel();
    repository.getRootLogger().setLevel(org.apache.log4j.Level.toLevel(masterLevelValue));
    Log4NG.setRootLevel(masterLevelValue);
    List<String> log4jConfiguration = beegistry.listKeys(ROOT, true, true);
    for (String key: log4jConfiguration) {
      if (key.contains("LEVEL")) {
        // A key such as com.foo.LEVEL configures logger com.foo; the value falls back to the
        // master level when it is missing.
        String loggerName = key.replace(".LEVEL", "");
        String levelValue = (String) beegistry.get(ROOT+"."+key, masterLevelValue);
        Logger l = repository.getLogger(loggerName);
        l.setLevel(org.apache.log4j.Level.toLevel(levelValue));
        configuredLogger.put(l, l.getLevel());
        Log4NG.setLevel(loggerName, levelValue);
      }
    }

    System.out.println("**********************************************************");
    // The jrds logger's own appenders are replaced by a single NullAppender, which discards what
    // reaches it.
    Logger.getLogger("jrds").removeAllAppenders();
    Logger.getLogger("jrds").addAppender(new NullAppender());
    Logger.getLogger("org.snmp4j.transport.DefaultUdpTransportMapping").setLevel(org.apache.log4j.Level.WARN);
  }

  public static void registerClassLoaderSpecificAppender(ClassLoader classLoader, String appenderName) {
    /** Add a classloader specific appender if possible **/
    if (beegistry.hasKey("logToRunDir") && "true".equals((String) beegistry.get("logToRunDir", null))) {
      Logger rootLogger = Logger.getRootLogger();
      Appender appender = rootLogger.getAppender(appenderName);
      // An appender with this name already on the root logger means this one is registered, so
      // repeat calls add nothing.
      if (appender == null) {
        try {
          // Writes to <runDir>/<appenderName>/log.log. The filter passes only events logged from
          // threads whose context class loader is the given one.
          RollingFileAppender rfa = newRollingAppender(appenderName, "log.log");
          rfa.setName(appenderName);
          rfa.activateOptions();
          rootLogger.addAppender(rfa);
          rfa.addFilter(new ClassLoaderFilter(classLoader));
        } catch (IOException e) {
          log.warn("Could not setup classloader-specific logging for "+appenderName);
        }
      }
    } else {
      log.debug("no-rundir mode, not redirecting webapp streams");
    }
  }
  public static String ROLLING_PATTERN = "[%d] [%-5p] [%t] [%c] %m%n";

  public static RollingFileAppender newRollingAppender(String baseName) throws IOException {
    return new RollingFileAppender(new PatternLayout(ROLLING_PATTERN), runDir(), baseName);
  }
  
  public static RollingFileAppender newRollingAppender(String baseDir, String baseName) throws IOException {
    File f = new File(runDir()+"/"+baseDir);
    if (!f.exists()) {
      f.mkdirs();
    }
    return new RollingFileAppender(new PatternLayout(ROLLING_PATTERN), runDir()+"/"+baseDir, baseName);
  }

  public static String runDir() {
    return Queen.getMandatoryStringKey("runDir")+"/"+Queen.getMandatoryStringKey("processName");
  }

  private static class ClassLoaderFilter extends Filter {
    private ClassLoader classLoader;
    
    public ClassLoaderFilter(ClassLoader classLoader) {
      this.classLoader = classLoader;
    }
    
    @Override
    public int decide(LoggingEvent event) {
      // Identity comparison: a thread running under a parent or child of the registered loader is
      // denied.
      if (Thread.currentThread().getContextClassLoader() == classLoader) {
        return Filter.ACCEPT;
      }
      return Filter.DENY;
    }
  }
}

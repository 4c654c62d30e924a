/*
 * Static helpers that rotate and purge both the standard Log4NG log and every RollingFileAppender
 * attached to log4j loggers. Rotation renames the live file with a timestamp in
 * ROTATION_DATE_PATTERN. Purging collects already-rotated files whose names carry that timestamp,
 * then deletes them by age and by total size through checkPurge. purgeLog, rotateLogIfSize and
 * rotateLog are the entry points, each steered by the stdLog and otherLogs flags of its parameter
 * object.
 */
package com.dalvaza.bee.log;

import com.dalvaza.bee.Queen;
import com.dalvaza.log4ng.Log4NG;

import exa.bee.PurgeLog;
import exa.bee.RotateLog;
import exa.bee.RotateLogIfSize;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class LogRotation {
  public static final String ROTATION_DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss";
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
   */
  public static final ThreadLocal<SimpleDateFormat> ROTATION_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat(ROTATION_DATE_PATTERN);
    }
  };
  
  

  public static String runDir() {
    return Queen.getMandatoryStringKey("runDir")+"/"+Queen.getMandatoryStringKey("processName");
  }

  protected static Date datePart(File f) {
    String[] chunks = f.getName().split("\\.");
    String dateTime = null;
    // The stamp has hyphens but no dots, so it survives the split. A name like app.<stamp>.log
    // gives three chunks with the stamp second to last, while log.<stamp> gives two with the stamp
    // last. Unparsable names yield null.
    if (chunks.length >= 3 && f.getName().endsWith(".log")) {
      dateTime = chunks[chunks.length -2];
    } else if (chunks.length >= 2)  {
      dateTime = chunks[chunks.length -1];
    } else {
      log.info("Can't handle file: "+f);
      return null;
    }
    try {
      return ROTATION_DATE_FORMAT.get().parse(dateTime);
    } catch (ParseException e) {
      log.info("Can't handle file: "+f+" (parse failed)");
      return null;
    }
  }

  public static void checkRollingPurge(RollingFileAppender rfa, int daysToKeep,
      long sizeToKeepKB) {
    File baseDir = new File(rfa.logDir);
    List<File> candidates = new ArrayList<File>(); 
    for (File f: baseDir.listFiles()) {
      // Matches only rotated files, never the live one. That is either baseName with .log removed,
      // a dot, the stamp and .log, as rotateToSuffix names them, or baseName, a dot and the stamp.
      if (f.getName().matches("^"+rfa.baseName.replace(".log", "")+"\\.[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}\\.log$") ||
          f.getName().matches("^"+rfa.baseName+"\\.[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}$") 
          ) {
        candidates.add(f);
      }
    }
    checkPurge(candidates, daysToKeep, sizeToKeepKB);
  }

  public static void checkNGPurge(String runDir, int daysToKeep,
      long sizeToKeepKB) {
    List<File> candidates = new ArrayList<File>(); 
    for (File f: new File(runDir).listFiles()) {
      // Rotated standard logs in runDir, named log.<stamp>.log or log.<stamp>.
      if (f.getName().matches("^log\\.[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}\\.log$") ||
          f.getName().matches("^log\\.[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}$")
          ) {
        log.trace("Candidate "+f);
        candidates.add(f);
      }    
    }
    checkPurge(candidates, daysToKeep, sizeToKeepKB);
  }

  public static void checkPurge(List<File> candidates, int daysToKeep, long sizeToKeepKB) {
    // A daysToKeep of 0 disables the age pass. Otherwise a file stamped before now minus
    // daysToKeep days is deleted; with 7, anything stamped more than a week ago goes.
    if (daysToKeep != 0) {
      // Check for too old logs
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      calendar.add(Calendar.DATE, -daysToKeep);
      Date daysAgo = calendar.getTime();

      for (File f: candidates) {
        Date fileDate = datePart(f);
        log.trace("Check purge of "+f+": " +fileDate);
        if (fileDate.before(daysAgo)){
          log.info("Remove old log file: "+f);
          f.delete();
        }
      }

    }

    // Files deleted by the age pass stay in the list, but File.length returns 0 for them, so they
    // add nothing to the total below.
    if (sizeToKeepKB > 0) {
      // Order is most recent first

      Collections.sort(candidates, new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
          String f1 = (o1).getName();
          String f2 = (o2).getName();
          return f2.compareTo(f1);
        }    
      });

      long totalSize = 0;
      boolean doDelete = false;
      int i = 0;
      for (File f: candidates) {

        totalSize += f.length();
        log.trace("After "+f+" size is "+totalSize);
        if(doDelete) {
          log.info("Deleting log file on size decision: "+f+" totalSize="+totalSize);
          f.delete();
        }
        // Once the running total passes the limit, the file that crossed it and every older one
        // are deleted, except the newest. With a 1 KB limit and three 600-byte files, the total
        // reaches 1200 at the second file, which is deleted along with the third. A newest file of
        // 2000 bytes is kept while all the others go.
        if (totalSize > sizeToKeepKB * 1024){
          doDelete=true;
          
          // Do not delete most recent
          if (i != 0) {
            log.info("Deleting log file on size decision: "+f+" totalSize="+totalSize);
            f.delete();
          }
        }
        i++;
      }
    }
  }

  public static void rotateRFA(RollingFileAppender rfa) {
    try {
      Date now = new Date();
      // A failed rotation is logged and swallowed, so the caller's loop over appenders continues.
      rfa.rotateToSuffix(ROTATION_DATE_FORMAT.get().format(now));
    } catch (IOException e) {
      log.error("Failed to rotate rolling file appender", e);
    }
  }

  public static List<RollingFileAppender> getRollingAppenders() {
    List<RollingFileAppender> list = new ArrayList<RollingFileAppender>();
    // Root appenders come first, then those of every current logger; an appender attached to
    // several loggers appears once for each.
    Enumeration<Appender>  rootAppenders= Logger.getRootLogger().getAllAppenders();
    while(rootAppenders.hasMoreElements()) {
      Appender a = rootAppenders.nextElement();
      if (a instanceof RollingFileAppender) {
        list.add((RollingFileAppender) a);
      }
    }
    Enumeration<Logger> alllogs = Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
    while (alllogs.hasMoreElements()) {
      Logger log = alllogs.nextElement();
      Enumeration<Appender> appenders = log.getAllAppenders();
      while(appenders.hasMoreElements()) {
        Appender a = appenders.nextElement();
        if (a instanceof RollingFileAppender) {
          list.add((RollingFileAppender) a);      
        }
      }
    }

    return list;
  }

  public static void purgeLog(PurgeLog params) {
    if (params.isStdLog()) {
      log.trace("Checking purge of standard log");
      checkNGPurge(runDir(), params.getNbDaysToKeep(), params.getMaxSizeToKeepKB());
    }
    if (params.isOtherLogs()) {
      log.trace("Checking purge of additional logs");
      for (RollingFileAppender rfa: getRollingAppenders()) {
        checkRollingPurge(rfa,  params.getNbDaysToKeep(), params.getMaxSizeToKeepKB());
      }
    }
  }

  public static void rotateLogIfSize(RotateLogIfSize params) {
    // A max size of 0 turns off size-based rotation for both kinds of log.
    if (params.getMaxSizeKB() == 0) {
      return;
    }
    if (params.isOtherLogs()) {
      for (RollingFileAppender rfa: getRollingAppenders()) {
        String fileToCheck = rfa.getFile();
        File f = new File (fileToCheck);
        // The limit is in KB, so 10240 rotates a file once it exceeds 10,485,760 bytes.
        if (f.exists() && f.length() > (params.getMaxSizeKB()*1024)) {
          log.info("Rotating extra log on size: "+fileToCheck+" is "+f.length()+" bytes");
          rotateRFA(rfa);
        }

      }
    }
    if (params.isStdLog()) {
      String runDirP = Queen.getMandatoryStringKey("runDir")+"/"+Queen.getMandatoryStringKey("processName");
      File runDir = new File(runDirP);
      // The standard log may exist as log or as log.log. Each is checked on its own, so
      // Log4NG.rotateLogs can run twice in one call.
      if (new File(runDir, "log").exists() && new File(runDir, "log").length() > (params.getMaxSizeKB() * 1024)) {
        log.info("Rotating standard log on size decision: "+ new File(runDir, "log").length());
        Log4NG.rotateLogs();
      }
      if (new File(runDir, "log.log").exists() && new File(runDir, "log.log").length() > (params.getMaxSizeKB() * 1024)) {
        log.info("Rotating standard log on size decision: "+ new File(runDir, "log.log").length());
        Log4NG.rotateLogs();
      }
    }
  }

  /**
   * Rotates regardless of file size; AutoRotation uses it for the midnight rotation.
   */
  public static void rotateLog(RotateLog params) {
    if (params.isStdLog()) {
      log.info("Rotating standard log");
      Log4NG.rotateLogs();
    }
    if (params.isOtherLogs()) {
      log.info("Rotating additional logs");
      for (RollingFileAppender rfa: getRollingAppenders()) {
        rotateRFA(rfa);
      }
    }

  }

  /**
   * Shares the exa.log.rotation logger name with AutoRotation.
   */
  private static Logger log = Logger.getLogger("exa.log.rotation");
}

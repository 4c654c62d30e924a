/*
 * Runs a background daemon thread that wakes every sleepDelay milliseconds and drives LogRotation.
 * Every tenth wake-up it purges old logs by age and total size. On every wake-up it either forces
 * a full rotation, when mustTimeRotate reports the midnight minute, or rotates only the logs
 * larger than logRotationMaxSizeKB. start must be called first, since it resolves runDir and
 * launches the thread. mustTimeRotate keeps lastTimeRotate between wake-ups.
 */
package com.dalvaza.bee.log;

import com.dalvaza.bee.BeegistryObject;
import com.dalvaza.bee.Queen;
import com.dalvaza.bee.Startable;
import com.dalvaza.util.DalvazaUtils;

import exa.bee.PurgeLog;
import exa.bee.RotateLog;
import exa.bee.RotateLogIfSize;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class AutoRotation extends BeegistryObject implements Startable {
  public boolean enableTimeBasedLogRotation;
  public long logRotationMaxSizeKB;
  public long logPurgeMaxSizeKB;
  
  public int logExpirationDays;

  public String runDir;
  
  /**
   * Milliseconds between wake-ups; with 20000 the purge on every tenth loop runs about every 200
   * seconds, plus the time each pass takes.
   */
  long sleepDelay = 20000;
  Thread t;
  private long lastTimeRotate;
  
  public void start() {
    runDir = Queen.getMandatoryStringKey("runDir")+"/"+Queen.getMandatoryStringKey(
              "processName");
    t = new Thread() {
      @Override
      public void run() {
        AutoRotation.this.run();
      }
    };
    // Daemon, so this endless loop never keeps the JVM alive at shutdown.
    t.setDaemon(true);
    t.start();
  }

  public void stop() {
  }
  
  public void run() {
    log.info("Starting log rotation handler");
    
    int loops = 0;
    
    while (true) {
      DalvazaUtils.unsafeSleep(sleepDelay);
      Date now = new Date();
      loops++;
      
      
      if (loops % 10 == 0) {
        log.info("Periodic check for logs purge (maxSize="+logPurgeMaxSizeKB+", nbDays="+logExpirationDays+")"); 
        LogRotation.purgeLog(new PurgeLog()
        .withMaxSizeToKeepKB(logPurgeMaxSizeKB)
        .withNbDaysToKeep(logExpirationDays));
      }

      try {
        if (mustTimeRotate(now)) {
          log.info("Rotating on time");
          LogRotation.rotateLog(new RotateLog());
        } else {

          LogRotation.rotateLogIfSize(new RotateLogIfSize()
          .withMaxSizeKB(logRotationMaxSizeKB));
        }
      } catch (Exception e) { 
        log.warn("Exception in log manager", e);
      }
    }
  }
  
  protected boolean mustTimeRotate(Date now) {
    if (!enableTimeBasedLogRotation) {
      return false;
    }
    // 16 * 3600 * 1000 is 57,600,000 ms, or 16 hours. With 20-second sleeps the loop lands in the
    // 00:00 minute about three times, and this guard allows only one rotation. lastTimeRotate
    // starts at 0, so the first midnight passes.
    if (System.currentTimeMillis() - lastTimeRotate < 16 * 3600 * 1000) {
      return false;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(now);
    // Rotate at midnight
    if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
      lastTimeRotate = System.currentTimeMillis();
      return true;
    }
    return false;
  }

  private static Logger log = Logger.getLogger("exa.log.rotation");
}

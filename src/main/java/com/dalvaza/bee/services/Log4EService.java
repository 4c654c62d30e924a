/*
 * Exposes log management operations. Rotation and purge calls are passed unchanged to LogRotation.
 * The two level setters each write one registry entry and apply it through the global registry.
 * Two read calls report the loggers log4j knows and the current log4e settings. The class holds no
 * state, so each call stands alone.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.BeegistryChange;
import com.dalvaza.bee.GlobalBeegistry;
import com.dalvaza.bee.IBeegistry;
import com.dalvaza.bee.Queen;
import com.dalvaza.bee.log.LogRotation;

import exa.bee.PurgeLog;
import exa.bee.RotateLog;
import exa.bee.RotateLogIfSize;
import exa.bee.SetLogLevel;
import exa.bee.SetLoggerLogLevel;
import exa.bee.StringArrayValue;
import exa.bee.StringValue;

import java.util.Enumeration;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@XmlRootElement
public class Log4EService {

  public void purgeLog(PurgeLog params) {
    LogRotation.purgeLog(params);
  }

  public void rotateLogIfSize(RotateLogIfSize params) {
    LogRotation.rotateLogIfSize(params);
  }

  public void rotateLog(RotateLog params) {
    LogRotation.rotateLog(params);
  }

  public void setLogLevel(SetLogLevel params) {
    BeegistryChange bc = new BeegistryChange();
    // The global level is kept under the fixed key log4e.LEVEL, and the value is passed on as
    // given with no check here.
    bc.addEntry("log4e.LEVEL", params.getLevel());
    GlobalBeegistry.instance().applyChanges(bc);
  }

  public void setLoggerLogLevel(SetLoggerLogLevel params) {
    BeegistryChange bc = new BeegistryChange();
    // The logger name sits between prefix and suffix, so logger exa.debugging with level DEBUG
    // becomes the entry log4e.exa.debugging.LEVEL.
    bc.addEntry("log4e." + params.getLogger() + ".LEVEL", params.getLevel());
    GlobalBeegistry.instance().applyChanges(bc);
  }

  public StringArrayValue listAvailableLoggers(){
    StringArrayValue availableLoggers = new StringArrayValue();
    // log4j's repository returns a raw Enumeration, hence the unchecked cast; the root logger is
    // not among the loggers it yields.
    @SuppressWarnings("unchecked")
    Enumeration<Logger> loggers = Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();

    while (loggers.hasMoreElements()){
      StringValue logger = new StringValue();
      logger.setValue(loggers.nextElement().getName());
      availableLoggers.getStringValue().add(logger);
    }

    return availableLoggers;
  }

  public StringValue viewLogConfig() {
    StringBuilder res = new StringBuilder();
    // Each matching entry becomes one line of the form key -> value; with no entries the result
    // holds an empty string.
    for(final IBeegistry.Entry<String> entry : Queen.listKeyValues("log4e", true, false, String.class)) {
      res.append(entry.key).append(" -> ").append(entry.value).append("\n");
    }
    return new StringValue(res.toString());
  }
}

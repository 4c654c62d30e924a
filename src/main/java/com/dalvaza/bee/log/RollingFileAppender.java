package com.dalvaza.bee.log;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;

/**
 * Simple rolling file appender 
 */
public class RollingFileAppender extends FileAppender {  
  /**
   * LogRotation reads these to find rotated files when purging.
   */
  public String logDir;
  public String baseName;

  /**
   * Empty constructor
   */
  public RollingFileAppender() {}

  public RollingFileAppender(Layout layout, String logDir, String baseName) throws IOException {
    super(layout, logDir+"/"+baseName, true);
    this.logDir = logDir;
    this.baseName = baseName;
  }

  /**
   * Renames the current file to the given name and the appender continues
   * running with a new file. If the target already exists, an integer suffix
   * is appended (newName.1, then newName.2, ...) so older files are not overwritten.
   * @param newName Name to give the old file
   * @throws IOException
   */
  public synchronized void rotate(String newName) throws IOException {
    // Synchronized on the appender, the same lock log4j's doAppend holds, so no event is written
    // mid-rotation.
    File target = new File(newName);
    File source = new File(fileName);

    // Closed before the rename so no writer still holds the old file.
    closeFile();
    // If newName is taken, tries newName.1, then newName.2, and so on.
    int lastLogNumber = 1;
    while (target.exists()) {
      target = new File(newName + "." + lastLogNumber);
      lastLogNumber++;
    }
    source.renameTo(target);
    // Open a new log
    setFile(logDir+"/"+baseName, true, false, 0);
  }

  /**
   * Rolls the file using the baseName attribute (without ".log") as a prefix,
   * followed by the given suffix and ".log". Multiple roll passes for the
   * same suffix don't cause older files to be overwritten (appends a .[0-9]+),
   * and the appender continues running with a new file.
   * @param newSuffix Suffix to insert in the name of the old file
   * @throws IOException
   */
  public void rotateToSuffix(String newSuffix) throws IOException {
    // Removes every ".log" in the name. For example, "app.log" becomes "app", giving
    // "app.<stamp>.log". checkRollingPurge strips the name the same way.
    String bn = baseName.replace(".log", "");
    rotate(logDir+"/"+bn+"."+newSuffix+".log");
  }
}

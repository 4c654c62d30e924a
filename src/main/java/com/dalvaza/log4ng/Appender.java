package com.dalvaza.log4ng;

/** Log4NG Appender API
 */
public interface Appender {
}

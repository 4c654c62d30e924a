/*
 * JAXB request GetGlobalLogs carries the filters for a log query. Times and the count are
 * primitives, so an unset value is 0, which by the class's own convention means open or unlimited.
 * Fluent with* setters chain to build a request.
 */
package exa.log.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/** Filters of getGlobalLogs: space-separated levels, components (substrings) and codes, a time range
 *  in milliseconds (0: open) and a maximum count (0: all). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetGlobalLogs", propOrder = {"levelFilter", "componentFilter", "codeFilter", "startTime", "endTime", "maxEntries"})
public class GetGlobalLogs {

    protected String levelFilter;

    protected String componentFilter;

    protected String codeFilter;

    // Default 0 leaves the range open at the start.
    protected long startTime;

    // Default 0 leaves the range open at the end.
    protected long endTime;

    // Default 0 means no limit on the number returned.
    protected int maxEntries;

    public String getLevelFilter() {
        return levelFilter;
    }

    public void setLevelFilter(String value) {
        this.levelFilter = value;
    }

    public GetGlobalLogs withLevelFilter(String value) {
        setLevelFilter(value);
        return this;
    }

    public String getComponentFilter() {
        return componentFilter;
    }

    public void setComponentFilter(String value) {
        this.componentFilter = value;
    }

    public GetGlobalLogs withComponentFilter(String value) {
        setComponentFilter(value);
        return this;
    }

    public String getCodeFilter() {
        return codeFilter;
    }

    public void setCodeFilter(String value) {
        this.codeFilter = value;
    }

    public GetGlobalLogs withCodeFilter(String value) {
        setCodeFilter(value);
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    // Boxed parameter, primitive field: a null argument throws NullPointerException on unboxing.
    public void setStartTime(Long value) {
        this.startTime = value;
    }

    public GetGlobalLogs withStartTime(long value) {
        setStartTime(value);
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    // Same unboxing rule as setStartTime: null is not accepted.
    public void setEndTime(Long value) {
        this.endTime = value;
    }

    public GetGlobalLogs withEndTime(long value) {
        setEndTime(value);
        return this;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    // Null throws NullPointerException; pass 0 for "all entries".
    public void setMaxEntries(Integer value) {
        this.maxEntries = value;
    }

    public GetGlobalLogs withMaxEntries(int value) {
        setMaxEntries(value);
        return this;
    }
}

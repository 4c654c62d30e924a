/*
 * Fills a ProbesContainer with samples, counters, a gauge and an absolute value, then checks how
 * they are reported as a ProbeValueList, compared through its XML serialization.
 */
package com.dalvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.xml.ExaXML;

import exa.bee.ProbeValueList;

import org.junit.Test;

public class ProbesTest {

    private static ProbesContainer probes() {
        ProbesContainer probes = new ProbesContainer();
        // Starting five seconds back gives an uptime of at least 5 seconds.
        probes.setStartTime(System.currentTimeMillis() - 5000);
        probes.addSample("query", 10);
        probes.addSample("query", 30.0);
        probes.incCounter("docs", 2);
        probes.incCounter("docs", 3.9);
        probes.setGauge("load", 0.5);
        probes.incAbsolute("errors", 4);
        return probes;
    }

    /**
     * Keeps the XML from the first ProbeValue on, so comparisons ignore the list's leading fields
     * such as the uptime.
     */
    private static String values(ProbeValueList list) throws Exception {
        String xml = ExaXML.writeToString(list, false);
        return xml.substring(xml.indexOf("<ProbeValue>"));
    }

    @Test
    public void probesAreCountedIntoAProbeValueList() throws Exception {
        ProbesContainer probes = probes();
        ProbeValueList list = probes.getProbes();
        assertTrue(list.uptimeSeconds >= 5 && list.uptimeSeconds < 60);
        String xml = values(list);
        assertEquals(xml, 7, list.getProbeValue().size());
        // Values come sorted by name. The query samples 10 and 30 give nb 2, total 40, avg 20 and
        // last 30, and docs reports 5.0, so the 3.9 increment counts as 3.
        assertTrue(xml, xml.startsWith("<ProbeValue><name>docs</name><value>5.0</value><dst>COUNTER</dst></ProbeValue>"
            + "<ProbeValue><name>errors</name><value>4.0</value><dst>ABSOLUTE</dst></ProbeValue>"
            + "<ProbeValue><name>load</name><value>0.5</value><dst>GAUGE</dst></ProbeValue>"
            + "<ProbeValue><name>query.avg</name><value>20.0</value><dst>GAUGE</dst></ProbeValue>"
            + "<ProbeValue><name>query.last</name><value>30.0</value><dst>GAUGE</dst></ProbeValue>"
            + "<ProbeValue><name>query.nb</name><value>2.0</value><dst>COUNTER</dst></ProbeValue>"
            + "<ProbeValue><name>query.total</name><value>40.0</value><dst>COUNTER</dst></ProbeValue>"));
        // absolute values are reported once
        assertEquals(6, probes.toGexo().getProbeValue().size());
    }

    @Test
    public void fleaProbesAdaptToTheSameList() throws Exception {
        // Each side uses its own fresh container, so the absolute value is reported on both sides.
        assertEquals(values(probes().toGexo()), values(ProbesHelper.adaptProbeValueList(probes().toFlea())));
    }
}

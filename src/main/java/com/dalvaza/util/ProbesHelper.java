/*
 * Converts a probe list from the com.dalvaza.bee types into the exa.bee types by copying the start
 * time and uptime and then adapting each probe value in list order.
 */
package com.dalvaza.util;

import com.dalvaza.bee.ProbeValue;

import exa.bee.ProbeValueList;

public class ProbesHelper {

    private ProbesHelper() {
        // nothing to do
    }

    public static ProbeValueList adaptProbeValueList(com.dalvaza.bee.ProbeValueList probeValueList) {
        ProbeValueList list = new ProbeValueList();
        list.startTime = probeValueList.startTime;
        list.uptimeSeconds = probeValueList.uptimeSeconds;
        for(ProbeValue probeValue : probeValueList.values) {
            list.probeValue.add(adaptProbeValue(probeValue));
        }
        return list;
    }

    public static exa.bee.ProbeValue adaptProbeValue(ProbeValue probeValue) {
        // Copies name, description, dst, value and unit field by field onto a new exa.bee probe
        // value, with no conversion of any of them.
        exa.bee.ProbeValue res = new exa.bee.ProbeValue();
        res.withName(probeValue.name);
        res.withDescription(probeValue.description);
        res.withDst(probeValue.dst);
        res.withValue(probeValue.value);
        res.withUnit(probeValue.unit);
        return res;
    }

}

/*
 * Gives the simplest concrete StreamWarehouseService: its build walks the stream's key-value
 * pairs, logs each one (marked when deleted) and ends by logging how many it read.
 */
package com.dalvaza.io2.atom.example;

import com.dalvaza.io2.atom.StreamWarehouseService;

import exa.io2.atom.FPIStream;
import exa.io2.atom.KV;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The shortest stream warehouse: its build logs each key and value of the compacted stream.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "LoggingStreamWarehouse")
public class LoggingStreamWarehouse extends StreamWarehouseService {
    @Override
    protected void build(FPIStream stream) throws Exception {
        int n = 0;
        for (KV kv : stream.kvs()) {
            // Only the first keyLen and valueLen bytes of each array are decoded, as UTF-8.
            lg.info("build: " + (kv.deleted ? "deleted " : "") + new String(kv.key, 0, kv.keyLen, StandardCharsets.UTF_8)
                    + " = " + new String(kv.value, 0, kv.valueLen, StandardCharsets.UTF_8));
            n++;
        }
        lg.info("build: " + n + " keys read");
    }
}

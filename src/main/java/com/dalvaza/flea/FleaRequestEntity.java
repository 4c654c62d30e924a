/*
 * Wraps one FLEA message as an HTTP request body of unknown length, serializing the message
 * straight onto the connection's output stream.
 */
package com.dalvaza.flea;

import org.apache.commons.httpclient.methods.RequestEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of an HTTP request that carries one FLEA message.
 */
public class FleaRequestEntity implements RequestEntity {
    private final FleaMessage message;

    public FleaRequestEntity(FleaMessage message) {
        this.message = message;
    }

    public boolean isRepeatable() {
        // Repeatable because every writeRequest serializes the held message again.
        return true;
    }

    public void writeRequest(OutputStream out) throws IOException {
        FleaOutputStream fos = new FleaOutputStream(out);
        message.fleaSerialize(fos);
        fos.flush();
    }

    public long getContentLength() {
        // -1 reports an unknown length, so the length is not announced in advance.
        return -1;
    }

    public String getContentType() {
        return "application/x-dalvaza-flea";
    }
}

package com.dalvaza.flea;

import java.io.IOException;

/**
 * A message in the FLEA binary format. Implementers have a public no-arg constructor.
 */
public interface FleaMessage {
    /** Writes the fields of the message, then the object termination. */
    public void fleaSerialize(FleaOutputStream cos) throws IOException;

    /** Reads fields up to and including the object termination. */
    public void fleaDeserialize(FleaInputStream cis) throws IOException;
}

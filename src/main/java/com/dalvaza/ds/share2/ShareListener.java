/*
 * Callback given the share name and its newly switched version.
 */
package com.dalvaza.ds.share2;

public interface ShareListener {
    void newGenerationAvailable(String name, long version);
}

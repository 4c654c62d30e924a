/*
 * Iterator over region leaves that is also Closeable, so its source can be released.
 */
package com.dalvaza.gds.service;

import java.io.Closeable;
import java.util.Iterator;

public interface RegionLeafEnumerator extends Iterator<RegionLeaf>, Closeable {
}

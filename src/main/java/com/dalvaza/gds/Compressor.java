/*
 * Abstract base with no members of its own, extending GNIObject.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNIObject;

public abstract class Compressor extends GNIObject {
}

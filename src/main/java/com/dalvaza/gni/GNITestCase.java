/*
 * Abstract test base for GNI code, adding nothing to NGTestCase.
 */
package com.dalvaza.gni;

import com.dalvaza.junit.NGTestCase;

public abstract class GNITestCase extends NGTestCase {
}

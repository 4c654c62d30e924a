/*
 * Base storage type; keyLength defaults to 0 and valueLength to -1.
 */
package com.dalvaza.gds.service;

public class RegionStorageType {
    public int keyLength = 0;
    public int valueLength = -1;
}

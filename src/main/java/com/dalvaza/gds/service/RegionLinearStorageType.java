/*
 * Subtype of RegionStorageType that adds no fields of its own.
 */
package com.dalvaza.gds.service;

public class RegionLinearStorageType extends RegionStorageType {}

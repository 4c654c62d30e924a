/*
 * Declares an empty public class in the gds package.
 */
package com.dalvaza.gds;

public class CompactedDataStructures {
}

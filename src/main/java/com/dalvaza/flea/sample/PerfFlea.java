/*
 * Declares an empty class in the Flea sample package.
 */
package com.dalvaza.flea.sample;

public class PerfFlea {
}

/*
 * One approximate-lookup result: matched key, its value and its distance.
 */
package com.dalvaza.ds;

public class UBAMatch {
	public String key;

	public byte[] value;

	public float distance;
}

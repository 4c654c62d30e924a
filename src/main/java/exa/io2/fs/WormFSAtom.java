/*
 * Empty marker interface for units that WormFS commits, presyncs or aborts.
 */
package exa.io2.fs;

public interface WormFSAtom {
	
}

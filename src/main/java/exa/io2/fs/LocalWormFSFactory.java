/*
 * Deprecated factory subclass that adds nothing beyond a protected constructor.
 */
package exa.io2.fs;

@Deprecated
public class LocalWormFSFactory extends WormFSFactory{

	protected LocalWormFSFactory() { }

}

/*
 * Output stream that is also a WormFSAtom, so WormFS can commit it.
 */
package exa.io2.atom;

import exa.io2.fs.WormFSAtom;

public abstract class WFSOStream extends FPOStream implements WormFSAtom
{
}

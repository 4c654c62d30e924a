package com.dalvaza.gds;

import exa.io2.atom.FPIStream;

/**
 * This class is the base class of all the enumerators. It cannot be instantiated directly.
 */
public abstract class Enumerator extends FPIStream
{
}

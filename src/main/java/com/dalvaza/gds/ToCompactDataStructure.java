/*
 * Immutable description of a data structure to compact over a range of generations, checked when
 * built.
 */
package com.dalvaza.gds;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public final class ToCompactDataStructure
{
    public final boolean fullCompact;
    public final String name;
    public final long firstGen;
    public final long lastGen;

    public ToCompactDataStructure(
            final String name, final boolean fullCompact, final long firstGen, final long lastGen)
    {
        checkNotNull(name);
        // An empty name raises IllegalArgumentException; a null name raises NullPointerException
        // just before it.
        checkArgument(name.length() > 0, "The name cannot be empty");

        this.name = name;
        this.fullCompact = fullCompact;

        // For example firstGen 5 with lastGen 3 fails here, naming the structure in the message.
        checkArgument(firstGen <= lastGen,
                "Expected firstGen <= lastGen, but %s > %s for %s",
                firstGen, lastGen, name);
        // Together with the check above this makes lastGen non-negative too.
        checkArgument(firstGen >= 0,
                "firstGen was %s but >= 0 was expected for %s",
                firstGen, name);
        this.firstGen = firstGen;
        this.lastGen = lastGen;
    }

    @Override
    public String toString()
    {
        return "ToCompactDataStructure{name=" + name + ", firstGen=" + firstGen + ", lastGen=" + lastGen + "}";
    }
}

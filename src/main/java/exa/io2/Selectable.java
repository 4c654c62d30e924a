package exa.io2;

/**
 * Marker interface for objects that may be selected on.
 *
 */
public interface Selectable
{
}

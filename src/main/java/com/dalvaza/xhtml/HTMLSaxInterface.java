package com.dalvaza.xhtml;

/**
 * Receives the events of HTMLParser, in the order of the document.
 */
public interface HTMLSaxInterface
{
    /** An opening tag. */
    void open( HTMLTag tag );

    /** The closing of a tag opened before (also for a compact tag). */
    void close( HTMLTag tag );

    /** Text between tags, escaped for XML (the content of script and style too). */
    void text( String text );
}

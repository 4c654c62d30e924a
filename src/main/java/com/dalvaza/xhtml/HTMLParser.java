package com.dalvaza.xhtml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.BitSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * SAX-like HTML parser: reports the tags and the text of a page to a HTMLSaxInterface. The parsing
 * itself (charset detection, repair of the tag tree) is jsoup's. Every tag is reported, unless
 * disableAllTags() was called: then only the tags enabled by their id (see HTMLTag.TAG_NAMES).
 */
public class HTMLParser
{
    /**
     * Until disableAllTags() is called, every tag is reported and enabledTags is not read.
     */
    private boolean allTags = true;
    private final BitSet enabledTags = new BitSet();

    public void disableAllTags()
    {
        allTags = false;
        enabledTags.clear();
    }

    public void enableTag( int tagId )
    {
        enabledTags.set( tagId );
    }

    private boolean enabled( HTMLTag tag )
    {
        // Unknown tags (id -1) are reported only while all tags are enabled.
        return allTags || ( tag.tagId >= 0 && enabledTags.get( tag.tagId ) );
    }

    /** Parses a page; its charset comes from its BOM or meta tag, else UTF-8. */
    public void parse( byte[] data, final HTMLSaxInterface handler ) throws IOException
    {
        // A null charset lets jsoup take it from the BOM or meta tag, else UTF-8. The empty base
        // URI leaves links as written.
        Document document = Jsoup.parse( new ByteArrayInputStream( data ), null, "" );
        NodeTraversor.traverse( new NodeVisitor()
        {
            @Override
            public void head( Node node, int depth )
            {
                // The document root is not a tag. Skipping it here and in tail() keeps the open
                // and close events paired.
                if( node instanceof Document )
                {
                    return;
                }
                // Text inside a disabled tag is still reported. Only that tag's own events are
                // dropped.
                if( node instanceof Element )
                {
                    HTMLTag tag = new HTMLTag( ( Element ) node );
                    if( enabled( tag ) )
                    {
                        handler.open( tag );
                    }
                }
                else if( node instanceof DataNode )
                {
                    // jsoup keeps the content of script and style as data, and it is escaped like
                    // any other text.
                    handler.text( XMLEscape.escape( ( ( DataNode ) node ).getWholeData() ) );
                }
                else if( node instanceof TextNode )
                {
                    handler.text( XMLEscape.escape( ( ( TextNode ) node ).getWholeText() ) );
                }
            }

            @Override
            public void tail( Node node, int depth )
            {
                // Document extends Element, hence the extra check.
                if( node instanceof Element && !( node instanceof Document ) )
                {
                    // A new HTMLTag from the same element gives the same id and enabled result as
                    // in head(), so every close matches an open.
                    HTMLTag tag = new HTMLTag( ( Element ) node );
                    if( enabled( tag ) )
                    {
                        handler.close( tag );
                    }
                }
            }
        }, document );
    }
}

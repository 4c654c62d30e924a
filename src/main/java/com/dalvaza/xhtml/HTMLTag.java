package com.dalvaza.xhtml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;

/**
 * An HTML tag as the parser reports it: its id in the table of tags (-1 for a tag that the
 * table does not know), its attributes, and whether it is compact (an empty tag such as br,
 * written "&lt;br /&gt;", whose close has nothing to write).
 */
public class HTMLTag
{
    /** The tags that the parser knows: a tag's id is its index here. */
    public static final String[] TAG_NAMES = {
        "abbr", "acronym", "address", "applet", "article", "aside", "audio", "b", "base", "basefont", "bdi",
        "bdo", "a", "big", "img", "blockquote", "body", "br", "button", "canvas", "caption", "center",
        "cite", "code", "col", "colgroup", "data", "datalist", "dd", "del", "details", "dfn", "dialog",
        "dir", "div", "dl", "dt", "area", "em", "fieldset", "figcaption", "figure", "font", "footer", "form",
        "frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "header", "hgroup", "hr", "html", "i",
        "input", "ins", "isindex", "frame", "kbd", "link", "label", "legend", "li", "main", "map", "mark",
        "menu", "meta", "meter", "nav", "noframes", "noscript", "object", "ol", "optgroup", "option",
        "output", "p", "param", "picture", "pre", "progress", "q", "rp", "iframe", "rt", "ruby", "s", "samp",
        "section", "select", "small", "source", "script", "embed", "span", "strike", "strong", "style",
        "sub", "summary", "sup", "table", "tbody", "td", "template", "textarea", "tfoot", "th", "thead",
        "time", "title", "tr", "track", "tt", "u", "ul", "var", "video", "wbr"
    };

    /** The attributes looked up by id: an attribute's id is its index here. */
    public static final String[] ATTRIBUTE_NAMES = {
        "abbr", "accept", "accept-charset", "accesskey", "action", "align", "alt", "archive", "axis", "href",
        "background", "bgcolor", "border", "cellpadding", "cellspacing", "charset", "checked", "cite",
        "class", "cols", "colspan", "content", "coords", "data", "datetime", "defer", "dir", "disabled",
        "enctype", "for", "frameborder", "headers", "height", "hreflang", "http-equiv", "src", "id", "label",
        "lang", "longdesc", "maxlength", "media", "method", "multiple", "name", "nohref", "readonly", "rel",
        "rev", "rows", "rowspan", "scope", "selected", "shape", "size", "span", "srcset", "start", "style",
        "summary", "tabindex", "target", "title", "type", "usemap", "valign", "value", "width"
    };

    /**
     * Ids are positions in TAG_NAMES. Inserting or reordering a name changes the id of every later
     * tag, including ids passed to enableTag(). A duplicate name would keep its last index.
     */
    private static final Map<String, Integer> tagIds = new HashMap<String, Integer>();
    static
    {
        for( int i = 0; i < TAG_NAMES.length; i++ )
        {
            tagIds.put( TAG_NAMES[i], i );
        }
    }

    /**
     * Exact, case-sensitive lookup that returns -1 for an unknown name.
     */
    public static int tagId( String name )
    {
        Integer id = tagIds.get( name );
        return id == null ? -1 : id;
    }

    public int tagId;
    public boolean compact;
    private final Element element;
    private final List<Attribute> attributes;

    HTMLTag( Element element )
    {
        this.element = element;
        // normalName() is lowercased, so "DIV" and "div" share an id.
        this.tagId = tagId( element.normalName() );
        // Compact only when jsoup's tag is self-closing and the element has no child, so its close
        // has nothing to write.
        this.compact = element.childNodeSize() == 0 && element.tag().isSelfClosing();
        // Listed once here. attrName() and attrValue() take an index from 0 to attrCount() - 1.
        this.attributes = element.attributes().asList();
    }

    public String name()
    {
        // Keeps the case jsoup gives, unlike tagId, which uses the lowercased name.
        return element.tagName();
    }

    public int attrCount()
    {
        return attributes.size();
    }

    public String attrName( int i )
    {
        return attributes.get( i ).getKey();
    }

    public String attrValue( int i )
    {
        return attributes.get( i ).getValue();
    }

    /** The value of the attribute of that id, or null when the tag does not have it. */
    public String attrValueById( int attrId )
    {
        // attrId must be an index of ATTRIBUTE_NAMES. hasAttr() tells a missing attribute, which
        // gives null, from one that is present.
        String name = ATTRIBUTE_NAMES[attrId];
        return element.hasAttr( name ) ? element.attr( name ) : null;
    }
}

/*
 * Replaces the five XML special characters with their entity forms and copies every other char
 * unchanged, so one result fits both element text and quoted attribute values.
 */
package com.dalvaza.xhtml;

/**
 * Escapes text for XML content and attribute values.
 */
public class XMLEscape
{
    public static String escape( String s )
    {
        // Sized for text with nothing to escape; the builder grows as entities are added. A null s
        // throws NullPointerException here.
        StringBuilder sb = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&apos;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
}

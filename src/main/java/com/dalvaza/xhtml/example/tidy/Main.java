/*
 * Writes the markup of the file named by the first program argument back to standard output,
 * rebuilt from the parser's callbacks. main reads the whole file into memory and passes it to
 * parse, which runs an HTMLParser with its default tag settings and this object as receiver. open
 * rebuilds each opening tag with double-quoted, escaped attribute values; close writes end tags;
 * text echoes character data.
 */
package com.dalvaza.xhtml.example.tidy;

import com.dalvaza.xhtml.HTMLParser;
import com.dalvaza.xhtml.HTMLSaxInterface;
import com.dalvaza.xhtml.HTMLTag;
import com.dalvaza.xhtml.XMLEscape;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Main implements HTMLSaxInterface
{


    /*
      Parse the document and print it back
     */
    public void parse(byte[] data)
    {
        HTMLParser htp = new HTMLParser();
        try
        {
            htp.parse( data, this );
        }
        catch( Exception e )
        {
            // The error is printed after whatever output came before it.
            System.out.println( "Error: " + e );
        }
    }

    public static void main( String[] args )
    {
        Main main = new Main();

        byte[] data = null;
        try
        {
            // Read file
            File f = new File( args[0] );
            InputStream is = new FileInputStream( f );
            long length = f.length();
            data = new byte[( int ) length];
            is.read( data );
            is.close();

            // Parse file
            main.parse( data );
        }
        catch( Exception e )
        {
            System.out.println( "Error: " + e );
        }
    }

    /*
      Reception d'une balise ouvrante
     */
    @Override
    public void open( HTMLTag tag )
    {
        String s_tag = new String();
        s_tag += "<";
        s_tag += tag.name();

        // Now print attributes
        int count = tag.attrCount();
        // Attributes are written in index order, each as a space, the name, then the escaped value
        // in double quotes.
        for( int i = 0; i < count; i++ )
        {
            s_tag += ' ';
            s_tag += tag.attrName( i );

            s_tag += "=\"";
            s_tag += XMLEscape.escape( tag.attrValue( i ) );
            s_tag += "\"";
        }

        // A compact tag is written as " />" here, and close prints nothing for it, so it is not
        // closed twice.
        if( !tag.compact )
        {
            s_tag += ">";
        }
        else
        {
            s_tag += " />";
        }
        System.out.print( s_tag );
    }



    /**
     * balise fermante
     * @param tag La balise
     */
    @Override
    public void close( HTMLTag tag )
    {
        String s_tag = new String();
        // For a compact tag s_tag stays empty, so the print writes nothing.
        if( !tag.compact )
        {
            s_tag = "</" + tag.name() + ">";
        }
        System.out.print( s_tag );
    }



    /**
     * Texte non balise
     * @param text  La chaine de caractere
     */
    @Override
    public void text( String text )
    {
        // Text is printed as received, with no escaping, unlike attribute values in open.
        System.out.print( text );
    }
}   /* Main */

/*
 * Prints the values of selected attributes of selected tags from the file named by the first
 * program argument. main reads the whole file into a byte array and hands it to parse, which sets
 * up an HTMLParser for eight tag ids and runs it with this object as the callback receiver. Only
 * open does any work: it picks one of two attribute ids by tag id and prints the value when it is
 * not null.
 */
package com.dalvaza.xhtml.example.extractlinks;

import com.dalvaza.xhtml.HTMLParser;
import com.dalvaza.xhtml.HTMLSaxInterface;
import com.dalvaza.xhtml.HTMLTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Main implements HTMLSaxInterface
{


    /*
      Parse the document, reporting only the tags that may carry links
     */
    public void parse(byte[] data)
    {
        HTMLParser htp = new HTMLParser();
        // The eight ids enabled here are the same ones open switches on; an id added here without
        // a matching case reaches the default branch and prints nothing.
        htp.disableAllTags();
        htp.enableTag( 12 );
        htp.enableTag( 37 );
        htp.enableTag( 63 );
        htp.enableTag( 14 );
        htp.enableTag( 97 );
        htp.enableTag( 88 );
        htp.enableTag( 98 );
        htp.enableTag( 61 );

        try
        {
            htp.parse( data, this );
        }
        catch( Exception e )
        {
            // Parse errors are printed, not rethrown, so output printed before the error remains.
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
            // Also catches a missing argument, where args[0] is out of range, and I/O errors,
            // printing them instead of a stack trace.
            System.out.println( "Error: " + e );
        }
    }
    /*
     Reception d'une balise ouvrante: affiche les liens
     */
    @Override
    public void open( HTMLTag tag )
    {
        String url = null;
        // Tag ids 12, 37 and 63 read attribute id 9; the other five read attribute id 35.
        switch( tag.tagId )
        {
            case 12:
            case 37:
            case 63:
                url = tag.attrValueById( 9 );
                break;

            case 61:
            case 88:
            case 98:
            case 14:
            case 97:
                url = tag.attrValueById( 35 );
                break;

            default:
                break;
        }

        // A null result, from the default case or from attrValueById, prints nothing; each value
        // goes on its own line.
        if( url != null )
        {
            System.out.println( url );
        }
    }



    /**
     * balise fermante
     * @param tag La balise
     */
    @Override
    public void close( HTMLTag tag )
    {
        // Rien
    }



    /**
     * Texte non balise
     * @param text  La chaine de caractere
     */
    @Override
    public void text( String text )
    {
        // Rien
    }
}

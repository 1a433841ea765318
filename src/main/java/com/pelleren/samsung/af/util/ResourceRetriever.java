/*
 * Finds a named resource on the class path first and falls back to the local file system.
 */
package com.pelleren.samsung.af.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourceRetriever
{
    public static URL getResource( final String fileName ) throws IOException
    {
        URL url = ResourceRetriever.class.getClassLoader().getResource( fileName );
        if ( url == null )
        {
            // When the class path has no match, the name becomes a file URL with host localhost,
            // without checking that the file exists.
            url = new URL( "file", "localhost", fileName );
        }
        return url;
    }

    public static InputStream getResourceAsStream( final String fileName ) throws IOException
    {
    	// Backslashes become slashes, so "img\a.png" is looked up as "img/a.png". If the file is
    	// also absent, FileInputStream throws FileNotFoundException.
    	final String name = fileName.replace('\\','/');
    	InputStream is = ResourceRetriever.class.getClassLoader().getResourceAsStream( name );
        if ( is == null )
        {
        	is = new FileInputStream(name);
        }
        return is;
    }
}

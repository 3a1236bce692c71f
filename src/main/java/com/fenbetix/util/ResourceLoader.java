package com.fenbetix.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * Loads resources from the class path through this class's loader.
 */
public class ResourceLoader {

    private ResourceLoader() {
    }

    /**
     * Returns a Reader on the resource, or null when it is not found.
     */
    public static Reader getResourceAsReader(String name) {
        // Names are class-path paths without a leading slash, as ClassLoader takes them.
        InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        // No charset is given, so the platform default decodes the resource.
        return new InputStreamReader(in);
    }

    /**
     * Returns the resource's URL, or null when it is not found.
     */
    public static URL getResource(String name) {
        return ResourceLoader.class.getClassLoader().getResource(name);
    }
}

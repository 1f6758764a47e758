/*
 * Static helper that checks that the URL parses and returns the URL-decoded parameter name.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/** Resolves the URL parameter a url-parameter condition reads. */
final class ParameterResolver {
    static final String TAG = ParameterResolver.class.getSimpleName();

    private ParameterResolver() {
    }

    /**
     * @param name     the parameter name as the metadata writes it (URL-encoded)
     * @param url      the URL the parameter is read from
     * @param encoding the encoding of the URL
     * @return the decoded parameter name
     */
    static String parameterName(String name, String url, String encoding)
            throws MalformedURLException, UnsupportedEncodingException {
        // The URL object is built only to check the string: a malformed URL throws
        // MalformedURLException before decoding, even when the name is null.
        new URL(url);
        // An encoding the platform lacks throws UnsupportedEncodingException. URLDecoder also
        // turns '+' into a space, so "a%20b" and "a+b" both become "a b".
        return name == null ? null : URLDecoder.decode(name, encoding);
    }
}

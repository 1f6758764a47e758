/*
 * Static factory that returns a new ResponseBuilder on each call; it cannot be instantiated.
 */
package com.apptimize;

/** Makes ResponseBuilders. */
final class ResponseBuilderFactory {
    private ResponseBuilderFactory() {
    }

    static ResponseBuilder create() {
        return new ResponseBuilder();
    }
}

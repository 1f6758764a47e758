/*
 * Lists the single request method in use.
 */
package com.apptimize;

/**
 * The HTTP methods the RequestClient sends.
 */
enum HttpMethod {
    GET
}

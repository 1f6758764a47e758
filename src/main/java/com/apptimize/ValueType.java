package com.apptimize;

/** The kind of value a condition compares against, chosen by its operator. */
enum ValueType {
    VALUE, LIST, SET, MAP, COMPOSITE, CONTEXT, UNSUPPORTED
}

/*
 * A mutable pair of a ValueParser and an ApiRequest for one registered value. Both are read and
 * written only through static accessors that take the entry, and both stay null until set.
 */
package com.apptimize;

/** A value registered with an AttributeSyncer: how it is read from its stored text, and where it is got and set. */
final class AttributeEntry<T> {
    private ValueParser<T> attribute;
    private ApiRequest<T> request;

    static <T> ValueParser<T> getAttribute(AttributeEntry<T> entry) {
        return entry.attribute;
    }

    static <T> void setAttribute(AttributeEntry<T> entry, ValueParser<T> attribute) {
        entry.attribute = attribute;
    }

    static <T> ApiRequest<T> getRequest(AttributeEntry<T> entry) {
        return entry.request;
    }

    static <T> void setRequest(AttributeEntry<T> entry, ApiRequest<T> request) {
        entry.request = request;
    }
}

/*
 * Enum of condition operators, with a text lookup that matches the constant names exactly.
 */
package com.apptimize;

/** The operators a targeting condition can use; the name is the form written in the metadata. */
enum Operator {
    EQUALS, NOT_EQUALS, LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL,
    MATCHES_REGEX, NOT_MATCHES_REGEX, IS_TRUE,
    IN_LIST, NOT_IN_LIST, INTERSECTS, MAP_MATCHES,
    AND, OR, NOT, EXISTS, NOT_EXISTS,
    IS_NULL, IS_NOT_NULL, IS_DEFINED, IS_UNDEFINED, IS_KNOWN_OPERATOR, IS_UNKNOWN_OPERATOR,
    UNKNOWN;

    /** @return the operator of that name, UNKNOWN for any other text */
    static Operator fromString(String name) {
        // A linear scan over values() is case-sensitive, so "equals" or null gives UNKNOWN, where
        // valueOf would throw.
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}

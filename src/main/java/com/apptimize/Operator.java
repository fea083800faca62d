/*
 * The wire names are the constant names exactly as written, because toString is not overridden
 * here.
 */
package com.apptimize;

/**
 * A condition operator; its wire name is toString().
 */
enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES,
    GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL,
    IS_TRUE, ANY_MATCHES, IN, NOT_IN, INTERSECTS,
    AND, OR, NOT, IS_UNDEFINED, IS_DEFINED,
    IS_NULL, IS_NOT_NULL, EXISTS, NOT_EXISTS, IS_OPERATOR, IS_NOT_OPERATOR,
    UNKNOWN;

    /**
     * Any name that matches no constant, including null and the string UNKNOWN, gives UNKNOWN. The
     * match is case-sensitive, so "equals" also gives UNKNOWN.
     */
    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator != UNKNOWN && operator.toString().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}

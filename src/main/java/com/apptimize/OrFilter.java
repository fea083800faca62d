/*
 * Matches a target when it satisfies either condition, checking the left one first and the right
 * one only if the left fails.
 */
package com.apptimize;

public class OrFilter extends Filter {

    protected Condition right;
    protected Condition left;

    public OrFilter(Condition left, Condition right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(FilterTarget client) {
        return client.satisfies(left) ? true : client.satisfies(right);
    }
}

/*
 * Comparison predicates that test a value against a condition. When both sides are Numbers they
 * compare through their double values; otherwise equality uses equals and ordering uses compareTo.
 */
package org.miteto.core.attribute;

import org.miteto.graphdb.query.MiteToPredicate;

/**
 * Comparisons; numbers compare by value, and only EQUAL and NOT_EQUAL hold for a null.
 */
public enum Cmp implements MiteToPredicate {
    EQUAL("eq"), NOT_EQUAL("neq"), LESS_THAN("lt"), LESS_THAN_EQUAL("lte"), GREATER_THAN("gt"), GREATER_THAN_EQUAL("gte");

    private final String shortName;

    Cmp(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean test(Object value, Object condition) {
        boolean numbers = value instanceof Number && condition instanceof Number;
        if (this == EQUAL || this == NOT_EQUAL) {
            // Numbers compare by value here, so Integer 5 equals Long 5 and 5.0. Other values go
            // through Objects.equals, where two nulls count as equal.
            boolean equal = numbers ? compare((Number) value, (Number) condition) == 0 : java.util.Objects.equals(value, condition);
            return equal == (this == EQUAL);
        }
        if (value == null || condition == null) {
            return false;
        }
        // Non-numbers must be Comparable with the condition, or the cast or compareTo throws
        // ClassCastException. For example, value 3 against condition 2 gives c > 0, so
        // GREATER_THAN and GREATER_THAN_EQUAL hold.
        int c = numbers ? compare((Number) value, (Number) condition) : ((Comparable<Object>) value).compareTo(condition);
        switch (this) {
            case LESS_THAN:
                return c < 0;
            case LESS_THAN_EQUAL:
                return c <= 0;
            case GREATER_THAN:
                return c > 0;
            // Only GREATER_THAN_EQUAL reaches this branch.
            default:
                return c >= 0;
        }
    }

    private static int compare(Number a, Number b) {
        // Double.compare puts NaN above every other value and treats it as equal to itself.
        return Double.compare(a.doubleValue(), b.doubleValue());
    }
}

// Stand-in for the platform runtime: the comparison operators of a key field.
package com.lanbeto.platform;

/**
 * Comparison operator of a key field in a query.
 */
public enum KeyComparisonOperator
{
    /** Equal */
    EQ,
    /** Not equal */
    NEQ,
    /** Greater than or equal */
    GTE,
    /** Greater than */
    GT,
    /** Less than or equal */
    LTE,
    /** Less than */
    LT
}

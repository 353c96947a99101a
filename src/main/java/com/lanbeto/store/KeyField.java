package com.lanbeto.store;

import com.lanbeto.platform.KeyComparisonOperator;

/**
 * A field value in a query on a Key.  A query will come in with multiple
 * KeyFields that reflect the original query column information.
 */
public class KeyField
{

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    private KeyField()
    {
        // Final fields must be set in every constructor; this one leaves name and value null and
        // uses EQ.
        this.name = null;
        this.value = null;
        this.comparisonOperator = KeyComparisonOperator.EQ;
    }

    /**
     * Constructor for a KeyField
     * @param name Name of the field in the key
     * @param value Value of the field in the key
     * @param comparisonOperator Comparison operator for the field
     */
    KeyField(String name,
             Object value,
             KeyComparisonOperator comparisonOperator)
    {
        this.name = name;
        this.value = value;
        this.comparisonOperator = comparisonOperator;
    }

    /**
     * Create a string representation of the KeyField
     * @return String representation
     */
    @Override
    public final String toString()
    {
        // Concatenation turns a null name or value into the text null, so a null value prints as
        // "[null]" rather than throwing.
        String s = name;
        s += " ";
        s += comparisonOperator;
        s += " [";
        s += value;
        s += "]";
        return s;
    }

    /** The name of the field */
    public final String name;

    /**
     * The value of the field, in Object form.  Nulls are represented
     * as Java null here.
     */
    public final Object value;

    /** The comparison operator for the KeyField */
    public final KeyComparisonOperator comparisonOperator;
}

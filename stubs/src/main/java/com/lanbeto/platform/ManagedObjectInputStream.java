// Stand-in for the platform runtime: the values of a key, as the object server hands them on.
package com.lanbeto.platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;

/**
 * Carries the values of the fields that a ManagedObjectStreamClass describes.
 */
public class ManagedObjectInputStream extends ObjectInputStream
{
    /**
     * Constructor
     * @param streamClass Description of the fields
     * @param values Values of the fields, in the description's order
     * @exception java.io.IOException This exception is thrown
     * if the stream cannot be set up.
     */
    public ManagedObjectInputStream(ManagedObjectStreamClass streamClass, Object... values)
        throws IOException
    {
        m_streamClass = streamClass;
        m_values = values;
    }

    /**
     * Get the description of the fields
     * @return The description
     */
    public ManagedObjectStreamClass getStreamClass()
    {
        return m_streamClass;
    }

    /**
     * Read the values of the fields
     * @return The values by field name
     */
    @Override
    public ObjectInputStream.GetField readFields()
    {
        return new Fields();
    }

    /**
     * The values of the fields by name
     */
    private class Fields extends ObjectInputStream.GetField
    {
        /**
         * Get the value of a field
         * @param name Name of the field
         * @param val Value returned when the stream has no field of that name
         * @return The value, null when the value is null
         */
        @Override
        public Object get(String name, Object val)
        {
            ObjectStreamField[] fields = m_streamClass.getFields();
            for (int i = 0; i < fields.length; i++)
            {
                if (fields[i].getName().equals(name))
                {
                    return m_values[i];
                }
            }
            return val;
        }

        /**
         * Tell whether the stream has no field of a name
         * @param name Name of the field
         * @return True when it has none
         */
        @Override
        public boolean defaulted(String name)
        {
            Object none = new Object();
            // A name the description lacks gives true here, whereas the JDK's GetField.defaulted
            // throws IllegalArgumentException for a name that is not a field.
            return get(name, none) == none;
        }

        /**
         * Not used by the store: no JDK stream class stands behind the values.
         * @return Never
         */
        @Override
        public ObjectStreamClass getObjectStreamClass()
        {
            throw new UnsupportedOperationException("getObjectStreamClass");
        }

        /** {@inheritDoc} */
        @Override
        public boolean get(String name, boolean val)
        {
            return (Boolean) get(name, (Object) val);
        }

        /** {@inheritDoc} */
        @Override
        public byte get(String name, byte val)
        {
            return (Byte) get(name, (Object) val);
        }

        /** {@inheritDoc} */
        @Override
        public char get(String name, char val)
        {
            return (Character) get(name, (Object) val);
        }

        /** {@inheritDoc} */
        @Override
        public short get(String name, short val)
        {
            return (Short) get(name, (Object) val);
        }

        /** {@inheritDoc} */
        @Override
        public int get(String name, int val)
        {
            // A value of another type throws ClassCastException here, whereas the JDK's GetField
            // throws IllegalArgumentException for a wrong field type.
            return (Integer) get(name, (Object) val);
        }

        /** {@inheritDoc} */
        @Override
        public long get(String name, long val)
        {
            return (Long) get(name, (Object) val);
        }

        /** {@inheritDoc} */
        @Override
        public float get(String name, float val)
        {
            return (Float) get(name, (Object) val);
        }

        /** {@inheritDoc} */
        @Override
        public double get(String name, double val)
        {
            return (Double) get(name, (Object) val);
        }
    }

    /**
     * Description of the fields
     */
    private final ManagedObjectStreamClass m_streamClass;

    /**
     * Values of the fields, in the description's order
     */
    private final Object[] m_values;
}

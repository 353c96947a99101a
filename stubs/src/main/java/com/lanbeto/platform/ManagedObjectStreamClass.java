// Stand-in for the platform runtime: the description of some fields of a managed class.
package com.lanbeto.platform;

import java.io.ObjectStreamField;

/**
 * Describes fields of a managed class, such as the fields of a key.
 */
public class ManagedObjectStreamClass
{
    /**
     * Constructor
     * @param managedClass The class that declares the fields
     * @param fieldNames Names of the fields, in order
     * @exception java.lang.IllegalArgumentException This exception is thrown
     * if the class declares no field of one of the names.
     */
    public ManagedObjectStreamClass(Class<?> managedClass, String... fieldNames)
    {
        m_fields = new ObjectStreamField[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++)
        {
            try
            {
                m_fields[i] = new ObjectStreamField(fieldNames[i],
                    managedClass.getDeclaredField(fieldNames[i]).getType());
            }
            catch (NoSuchFieldException ex)
            {
                throw new IllegalArgumentException(ex.getMessage());
            }
        }
    }

    /**
     * Get the fields
     * @return The fields, in order
     */
    public ObjectStreamField[] getFields()
    {
        return m_fields;
    }

    /**
     * The fields
     */
    private final ObjectStreamField[] m_fields;
}

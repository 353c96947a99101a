// Stand-in for the platform runtime: the managed object operations the store uses.
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Managed;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Operations on managed objects.
 */
public final class ManagedObject
{
    /**
     * Hidden constructor
     */
    private ManagedObject() { }

    /**
     * Tell whether a class is a managed class
     * @param managedClass The class
     * @return True when the class carries @Managed
     */
    public static boolean isManagedClass(Class<?> managedClass)
    {
        return managedClass.isAnnotationPresent(Managed.class);
    }

    /**
     * Delete an object; a deleted notifier is no longer installed on its class.
     * @param object The object
     * @exception java.lang.IllegalStateException This exception is thrown
     * if the object is already deleted.
     */
    public static synchronized void delete(Object object)
    {
        if (!m_deleted.add(object))
        {
            throw new IllegalStateException(object + " is already deleted");
        }
        ObjSrv.remove(object);
    }

    /**
     * Tell whether an object is deleted
     * @param object The object
     * @return True once the object is deleted
     */
    public static synchronized boolean isEmpty(Object object)
    {
        return m_deleted.contains(object);
    }

    /**
     * The deleted objects
     */
    private static final Set<Object> m_deleted =
        Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
}

// Stand-in for the platform runtime: the object server's table of installed notifiers, which the
// native library in stubs/src/main/c hands the store's native methods on to.
package com.lanbeto.platform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object server's notifiers, one of each kind on a class (and key).
 */
final class ObjSrv
{
    /**
     * Hidden constructor
     */
    private ObjSrv() { }

    /**
     * Install a notifier in place of any of that kind on the class and key
     * @param kind Kind of notifier: Extent, Query or Record
     * @param className Name of the managed class
     * @param keyName Name of the key, or null
     * @param notifier The notifier
     * @exception com.lanbeto.platform.ResourceUnavailableException This exception
     * is thrown if the class cannot be loaded or does not carry @Managed.
     */
    static synchronized void install(String kind, String className, String keyName, Object notifier)
    {
        if (!ManagedObject.isManagedClass(load(className)))
        {
            throw new ResourceUnavailableException(className + " is not a managed class");
        }
        m_notifiers.put(Arrays.asList(kind, className, keyName), notifier);
    }

    /**
     * Get the notifier of a kind on a class and key
     * @param kind Kind of notifier: Extent, Query or Record
     * @param className Name of the managed class
     * @param keyName Name of the key, or null
     * @return The notifier, or null when none is installed
     * @exception com.lanbeto.platform.ResourceUnavailableException This exception
     * is thrown if the class cannot be loaded.
     */
    static synchronized Object notifier(String kind, String className, String keyName)
    {
        load(className);
        return m_notifiers.get(Arrays.asList(kind, className, keyName));
    }

    /**
     * Remove the notifier of a kind on a class, on any key, whose class has a name
     * @param kind Kind of notifier: Extent, Query or Record
     * @param className Name of the managed class
     * @param notifierName Name of the notifier's class
     */
    static synchronized void clear(String kind, String className, String notifierName)
    {
        m_notifiers.entrySet().removeIf(e -> e.getKey().get(0).equals(kind)
            && e.getKey().get(1).equals(className)
            && e.getValue().getClass().getName().equals(notifierName));
    }

    /**
     * Remove a deleted notifier from every class it is installed on
     * @param notifier The notifier
     */
    static synchronized void remove(Object notifier)
    {
        m_notifiers.values().removeIf(n -> n == notifier);
    }

    /**
     * Load a class by name
     * @param className Name of the class
     * @return The class
     * @exception com.lanbeto.platform.ResourceUnavailableException This exception
     * is thrown if the class cannot be loaded.
     */
    private static Class<?> load(String className)
    {
        try
        {
            return Class.forName(className, false, ObjSrv.class.getClassLoader());
        }
        catch (ClassNotFoundException ex)
        {
            throw new ResourceUnavailableException(className + " cannot be loaded");
        }
    }

    /**
     * The installed notifiers by kind, class name and key name
     */
    private static final Map<List<String>, Object> m_notifiers = new HashMap<>();
}

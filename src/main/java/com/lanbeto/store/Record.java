package com.lanbeto.store;

import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

import java.util.HashSet;

/**
 * Records are notifiers that can be set up to receive notifications
 * when an object of a Managed class is created, modified, or deleted.
 * Applications can subclass Record and implement the notifications
 * they need.
 *@param <T> The Managed type the Record is instantiated on.
 */
@Managed
public abstract class Record<T> extends RecordBase
{
    /**
     * Constant for base notifier creation
     */
    private static final int BaseNotifier_Created = 1;

    /**
     * Constant for base notifier deletion
     */
    private static final int BaseNotifier_Deleted = 2;

    /**
     * Constant for base notifier modification
     */
    private static final int BaseNotifier_Modified = 3;

    /**
     * Default constructor.
     */
    private Record() { }

    /**
     * Constructor used to bind a notification to a class.
     * @param managedClass The Managed class the Record is being instantiated on.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     */
    protected Record(Class<T> managedClass)
        throws ManagedClassError
    {
        // The class is checked before any field is set or install() runs, so a class that is not
        // Managed installs nothing.
        audit(managedClass);
        m_className = managedClass.getName();
        // install() runs before the notifier is recorded, so if it throws, nothing is added to the
        // set deleted at shutdown.
        install();
        NotifierHash.addToHash(this);
    }

    /**
     * Constructor used to bind a notification to a class.
     * @param managedClass The name of the Managed class the Record is being
     * instantiated on.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the install fails because the named class is not available as a
     * Managed class.
     */
    protected Record(String managedClass)
        throws ManagedClassError
    {
        // Only a name is available, so audit() cannot run; a ResourceUnavailableException from
        // install() is rethrown as ManagedClassError.
        m_className = managedClass;
        try
        {
            install();
            NotifierHash.addToHash(this);
        }
        catch(ResourceUnavailableException ex)
        {
            // This can only happen if the user class doesn't exist
            throw new ManagedClassError(managedClass + " is not @Managed");
        }
    }

    /**
     * Audit the parameter class is Managed
     * @param managedClass The class to audit
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     */
    private static void audit(Class<?> managedClass)
    {
        if (!ManagedObject.isManagedClass(managedClass))
        {
            throw new ManagedClassError(managedClass.getName() + " is not @Managed");
        }
    }

    /**
     * Get the Record we have installed on the class.
     * @param managedClass The Managed class the Record was instantiated on.
     * @return The notifier.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     */
    public static Record<?> getNotifier(Class<?> managedClass)
    {
        audit(managedClass);
        // The class is checked first, so a class that is not Managed throws ManagedClassError
        // before the native lookup.
        return (Record<?>) StoreUtil.getRecordNotifier(managedClass.getName());
    }

    /**
     * Get the Record notifier on a named class
     * @param managedClass The name of the Managed class the Record was
     * instantiated on.
     * @return The Record notifier.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the lookup fails because the named class is not available as a
     * Managed class.
     */
    public static Record<?> getNotifier(String managedClass)
    {
        try
        {
            // This path has no audit. A lookup on a class name that does not exist surfaces as
            // ResourceUnavailableException and is rethrown as ManagedClassError.
            return (Record<?>) StoreUtil.getRecordNotifier(managedClass);
        }
        catch(ResourceUnavailableException ex)
        {
            // This can only happen if the user class doesn't exist
            throw new ManagedClassError(managedClass + " is not @Managed");
        }
    }

    /**
     * Method invoked on an object creation
     * @param object The object the call is invoked on.
     * This must be of type T, (or a subclass of T).
     */
    public void created(T object)
    {
    }

    /**
     * Method invoked on an object modification
     * @param object The object the call is invoked on.
     * This must be of type T, or a subclass of T.
     */
    public void modified(T object)
    {
    }

    /**
     * Method invoked on an object deletion
     * @param object The object the call is invoked on.
     * This must be of type T, or a subclass of T.
     */
    public void deleted(T object)
    {
    }


    /**
     * Internal method invoked on an object change from reflection.  This never
     * should be called in client code.
     * @param object The object the modification is invoked on.
     * @param modification The modification this notification represents.
     */
    @SuppressWarnings("unused")
    private void modifiedInternal(T object, int modification)
    {
        // The codes are 1 for created, 3 for modified and 2 for deleted. Only 3 and 1 are tested,
        // so any other value calls deleted(), and the assert reports it only when assertions are
        // enabled.
        if (modification == BaseNotifier_Modified)
        {
            modified(object);
        }
        else if (modification == BaseNotifier_Created)
        {
            created(object);
        }
        else
        {
            assert modification == BaseNotifier_Deleted :
                modification + " != BaseNotifier.Deleted";
            deleted(object);
        }
    }

    /**
     * Use the shutdown hook to delete all the notifiers
     */
    static
    {
        // The hook is registered once, when Record is initialized, and it deletes every Record
        // notifier created in this JVM.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                new Transaction("ObjectModified notifier shutdown")
                {
                    @Override
                    protected void run()
                    {
                        NotifierHash.clearNotifiers();
                    }
                }.execute();
            }
        });
    }

    /**
     * Internal hash used to track the Record notifiers created in this
     * JVM so that they can be deleted during shutdown.  This class is not
     * exposed as API to clients, and the only way to create record
     * notifiers is through the constructor.
     */
    private static class NotifierHash
    {
        /**
         * Install the notifier into the hash
         * @param record The Record to place into the hash
         */
        static synchronized void addToHash(Record<?> record)
        {
            m_installedNotifiers.add(record);
        }

        /**
         * Delete all installed notifiers that still exist
         */
        static synchronized void clearNotifiers()
        {
            for(Record<?> notifier : m_installedNotifiers)
            {
                // Notifiers that isEmpty reports as gone, such as ones deleted before shutdown,
                // are skipped.
                if (!ManagedObject.isEmpty(notifier))
                {
                    ManagedObject.delete(notifier);
                }
            }
        }

        /**
         * The set of installed record notifiers
         */
        static final HashSet<Record<?>> m_installedNotifiers =
            new HashSet<Record<?>>();
    }
}

package com.lanbeto.store;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

import java.util.HashSet;

/**
 * Extents are notifiers that can be set up to receive notifications
 * that the extent of a class is being accessed.  Applications can subclass
 * Extents and implement the extent notification.
 * @param <T> The Managed type the Extent is instantiated on.
 */
@Managed
public abstract class Extent<T> extends ExtentBase
{
    /**
     * Default constructor.
     */
    private Extent() { }

    /**
     * Constructor used to bind a notification to a class.
     * @param managedClass The Managed class the Extent is being instantiated on.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     */
    protected Extent(Class<T> managedClass)
        throws ManagedClassError
    {
        // The check runs before any field is set or install() is called, so a class that is not
        // Managed throws ManagedClassError without installing anything.
        audit(managedClass);
        m_className = managedClass.getName();
        // install() runs before the notifier is recorded, so if it throws, the notifier never
        // enters the set deleted at shutdown.
        install();
        NotifierHash.addToHash(this);
    }

    /**
     * Constructor used to bind a notification to a class.
     * @param managedClass The name of the Managed class the Extent is being
     * instantiated on.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the install fails because the named class is not available as a
     * Managed class.
     */
    protected Extent(String managedClass)
        throws ManagedClassError
    {
        // Only a name is available here, so audit() cannot run. A missing class shows up as
        // ResourceUnavailableException from install() and is rethrown as ManagedClassError.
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
     * Get the Extent we have installed on the class.
     * @param managedClass The Managed class the Extent was instantiated on.
     * @return The notifier.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     */
    public static Extent<?> getNotifier(Class<?> managedClass)
    {
        audit(managedClass);
        // audit() has already rejected classes that are not Managed when the native lookup result
        // is cast to Extent<?>.
        return (Extent<?>) StoreUtil.getExtentNotifier(managedClass.getName());
    }

    /**
     * Method invoked when an extent is accessed
     * @param managedClass The class the extent is invoked on
     * @param lockMode The lock mode requested
     */
    public abstract void extent(Class<? extends T> managedClass,
                                LockMode lockMode);

    /**
     * Method invoked when an extent is being accessed.
     * This is invoked by the system using reflection, and should never be
     * called in client code.
     * @param managedClass The class the extent is invoked on
     * @param objSrvLockMode The requested lock mode, as an ordinal of LockMode.
     */
    @SuppressWarnings("unused")
    private void extentInternal(Class<? extends T> managedClass,
                                int objSrvLockMode)
    {
        // objSrvLockMode is an ordinal of LockMode, so it must lie between 0 and values().length -
        // 1; any other value throws ArrayIndexOutOfBoundsException.
        extent(managedClass, LockMode.values()[objSrvLockMode]);
    }

    /**
     * Use the shutdown hook to delete all the extent notifiers
     */
    static
    {
        // The hook is registered once, when Extent is initialized, and it covers every Extent
        // created in this JVM.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                new Transaction("Extent notifier shutdown")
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
     * Internal hash used to track the Extent notifiers created in this
     * JVM so that they can be deleted during shutdown.  This class is not
     * exposed as API to clients, and the only way to create extent
     * notifiers is through the constructor.
     */
    private static class NotifierHash
    {
        /**
         * Install the notifier into the hash
         * @param extent The Extent to place into the hash
         */
        static synchronized void addToHash(Extent<?> extent)
        {
            m_installedNotifiers.add(extent);
        }

        /**
         * Delete all installed notifiers that still exist
         */
        static synchronized void clearNotifiers()
        {
            for(Extent<?> extent : m_installedNotifiers)
            {
                // Notifiers that isEmpty reports as gone, such as ones deleted before shutdown,
                // are skipped rather than deleted again.
                if (!ManagedObject.isEmpty(extent))
                {
                    ManagedObject.delete(extent);
                }
            }

        }

        /**
         * The set of installed Extent notifiers
         */
        static final HashSet<Extent<?>> m_installedNotifiers =
            new HashSet<Extent<?>>();
    }
}

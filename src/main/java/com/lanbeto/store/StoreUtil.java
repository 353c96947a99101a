package com.lanbeto.store;

/**
 * Utility class for notifier lookup and cleanup
 */
final class StoreUtil
{
    /**
     * Runtime type name of this class
     */
    private static final String _RuntimeType = "store::StoreUtil";

    /**
     * Hidden constructor
     */
    private StoreUtil() { }

    /**
     * Get the Extent notifier for a class
     * @param className Name of the managed class
     * @return The notifier
     */
    static final native ExtentBase getExtentNotifier(String className);

    /**
     * Get the Query notifier for a class
     * @param className Name of the managed class
     * @param keyName Name of the key in the managed class
     * @return The notifier
     */
    static final native QueryBase getQueryNotifier(String className,
                                                   String keyName);

    /**
     * Get the Record notifier for a class
     * @param className Name of the managed class
     * @return The notifier
     */
    static final native RecordBase getRecordNotifier(String className);

    /**
     * Clear an Extent notifier for a class.
     * @param className Name of the managed class
     * @param notifierName Name of the notifier class
     */
    public static final native void shutdownClearExtentNotifier(String className,
                                                                String notifierName);

    /**
     * Clear a Query notifier for a class.
     * @param className Name of the managed class
     * @param notifierName Name of the notifier class
     */
    public static final native void shutdownClearQueryNotifier(String className,
                                                               String notifierName);

    /**
     * Clear a Record notifier for a class.
     * @param className Name of the managed class
     * @param notifierName Name of the notifier class
     */
    public static final native void shutdownClearRecordNotifier(String className,
                                                                String notifierName);
}

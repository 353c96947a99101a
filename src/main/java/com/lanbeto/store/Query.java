package com.lanbeto.store;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.KeyUnknownKeyNameError;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ManagedObjectInputStream;
import com.lanbeto.platform.ManagedObjectStreamClass;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamField;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Queries are notifiers that can be set up to receive notifications
 * on queries on a key.  Applications can subclass
 * Query and implement the query notification.  The different
 * query methods supported by the {@code Query} class
 * are:
 *<ul>
 * <li>{@code query()}  This method is called when a normal
 * query on a key is requested.</li>
 * <li>{@code queryMaximum()}  Invoked when a ranged
 * query on a key is requested that requests the maximum value.</li>
 * <li>{@code queryMinimum()}  Invoked when a ranged
 * query on a key is requested that requests the minimum value.</li>
 *</ul>
 *@param <T> The Managed type the Query is instantiated on.
 */
@Managed
@SuppressWarnings("JavaDoc")
public abstract class Query<T> extends QueryBase
{
    /** Query type for a RangeQuery */
    private static final int RangeQueryType_RangeQuery = 1;
    /** Query type for a MinimumQuery */
    private static final int RangeQueryType_MinimumQuery = 2;
    /** Query type for a MaximumQuery */
    private static final int RangeQueryType_MaximumQuery = 3;
    /** ObjSrv relational operator: equal */
    static final int ObjSrv_EQ = 1;
    /** ObjSrv relational operator: not equal */
    static final int ObjSrv_NEQ = 2;
    /** ObjSrv relational operator: greater than or equal */
    static final int ObjSrv_GTE = 3;
    /** ObjSrv relational operator: greater than */
    static final int ObjSrv_GT = 4;
    /** ObjSrv relational operator: less than or equal */
    static final int ObjSrv_LTE = 5;
    /** ObjSrv relational operator: less than */
    static final int ObjSrv_LT = 6;
    /** ObjSrv key lock option: read lock */
    static final int KeyOptReadLock = 1;
    /** ObjSrv key lock option: write lock */
    static final int KeyOptWriteLock = 2;
    /** ObjSrv key lock option: no lock */
    static final int KeyOptNoLock = 3;

    /**
     * Default constructor.
     */
    private Query() { }

    /**
     * Constructor used to bind a notification to a class.
     * @param managedClass The Managed class the Query is being instantiated on.
     * @param keyName Name of the key to instantiate the query on.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     * @exception com.lanbeto.platform.KeyUnknownKeyNameError This exception
     * is thrown if the keyName is not the name of a key in managedClass
     */
    protected Query(Class<T> managedClass, String keyName)
        throws ManagedClassError,
               KeyUnknownKeyNameError
    {
        // The class and key name are checked before any field is set or install() runs, so a bad
        // argument installs nothing.
        audit(managedClass, keyName);
        m_className = managedClass.getName();
        m_keyName = keyName;
        // install() runs before the notifier is recorded, so a notifier whose install throws is
        // never deleted at shutdown.
        install();
        NotifierHash.addToHash(this);
    }

    /**
     * Constructor used to bind a notification to a class.
     * @param managedClass The name of the Managed class the Query is being
     * instantiated on.
     * @param keyName Name of the key to instantiate the query on.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the install fails because the named class is not available as a
     * Managed class.
     */
    protected Query(String managedClass, String keyName)
        throws ManagedClassError, KeyUnknownKeyNameError
    {
        // Only names are available, so audit() cannot run and keyName is not checked here. A
        // ResourceUnavailableException from install() is rethrown as ManagedClassError.
        m_className = managedClass;
        m_keyName = keyName;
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
     * Get the Query we have installed on the class.
     * @param managedClass The Managed class the Query was instantiated on.
     * @param keyName Name of the key the query was instantiated on.
     * @return The notifier.
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     * @exception com.lanbeto.platform.KeyUnknownKeyNameError This exception
     * is thrown if the keyName is not the name of a key in managedClass
     */
    public static Query<?> getNotifier(Class<?> managedClass,
                                       String keyName)
    {
        // Checking first means a class that is not Managed, or an unknown key name, throws before
        // the native lookup whose result is cast to Query<?>.
        audit(managedClass, keyName);
        return (Query<?>) StoreUtil.getQueryNotifier(managedClass.getName(),
                                                     keyName);
    }

    /**
     * Get the name of the key this notifier is installed on
     * @return The name of the key
     */
    public final String getKeyName()
    {
        return m_keyName;
    }

    /**
     * Method invoked on a query.
     * @param managedClass The class the query is invoked on
     * @param lockMode The lock mode requested
     * @param keyData The Key fields (name, value, operator)
     */
    public abstract void query(Class<? extends T> managedClass,
                               LockMode lockMode,
                               ArrayList<KeyField> keyData);

    /**
     * Method invoked on a ranged query requesting the minimum value.
     * @param managedClass The class the query is invoked on
     * @param lockMode The lock mode requested
     * @param keyData The Key fields (name, value, operator)
     */
    public abstract void queryMinimum(Class<? extends T> managedClass,
                                      LockMode lockMode,
                                      ArrayList<KeyField> keyData);

    /**
     * Method invoked on a ranged query requesting the maximum value.
     * @param managedClass The class the query is invoked on
     * @param lockMode The lock mode requested
     * @param keyData The Key fields (name, value, operator)
     */
    public abstract void queryMaximum(Class<? extends T> managedClass,
                                      LockMode lockMode,
                                      ArrayList<KeyField> keyData);


    /**
     * Internally invoked method when the query is an exact match query.
     * @param managedClass The class the query is being performed on
     * @param objSrvLockMode The lock mode requested by the ObjSrv
     * API defined by KeyOptReadLock, KeyOptWriteLock, KeyOptNoLock.
     * @param keyStream The Java serialization stream with the key values.
     * @exception java.io.IOException This exception is thrown if anything
     * goes wrong while reading the key data off the input stream.
     * @exception java.lang.ClassNotFoundException This exception is thrown
     * if the class of one of the objects being deserialized cannot be found.
     */
    @SuppressWarnings("unused")
    void querySimpleInternal(Class<? extends T> managedClass,
                             int objSrvLockMode,
                             ManagedObjectInputStream keyStream)
        throws IOException,
               ClassNotFoundException
    {
        // For reading the correct key values from the object input stream
        ManagedObjectStreamClass keyDesc = keyStream.getStreamClass();

        // Transform the ObjSrv lock mode into a platform lock mode value
        LockMode lockMode = mapLockMode(objSrvLockMode);

        // Map the stream data into a set of key fields
        ArrayList<KeyField> queryData = buildQueryData(keyDesc, keyStream);

        // Perform the query
        query(managedClass, lockMode, queryData);
    }

    /**
     * Internally invoked method when the query is a range query. On
     * an ordered query, each key field can have a different operator
     * operation.
     * @param managedClass The class the query is being performed on
     * @param objSrvLockMode The lock mode requested by the ObjSrv
     * API defined by KeyOptReadLock, KeyOptWriteLock, KeyOptNoLock.
     * @param rangeQueryType The ranged query type = one of RangeQueryType_RangeQuery,
     * RangeQueryType_MinimumQuery, RangeQueryType_MaximumQuery
     * @param keyDesc1 Key description for the first key values
     * @param keyStream1 The Java serialization stream with the first key values.
     * This can be null to indicate that there are no values in the stream.
     * @param rop1 Relational operator for the key values in keyStream1
     * @param keyDesc2 Key description for the second key values
     * @param keyStream2 The Java serialization stream with the second key values.
     * This can be null to indicate that there are no values in the stream.
     * @param rop2 Relational operator for the key values in keyStream2
     * @param filters Array of KeyFilters to apply.  If none are supplied,
     * this is null.
     * @exception java.io.IOException This exception is thrown if anything
     * goes wrong while reading the key data off the input stream.
     * @exception java.lang.ClassNotFoundException This exception is thrown
     * if the class of one of the objects being deserialized cannot be found.
     */
    @SuppressWarnings("unused")
    void queryOrderedInternal(Class<? extends T> managedClass,
                              int objSrvLockMode,
                              int rangeQueryType,
                              ManagedObjectStreamClass keyDesc1,
                              ManagedObjectInputStream keyStream1,
                              int rop1,
                              ManagedObjectStreamClass keyDesc2,
                              ManagedObjectInputStream keyStream2,
                              int rop2,
                              KeyFilter[] filters)
        throws IOException,
               ClassNotFoundException
    {
        LockMode lockMode = mapLockMode(objSrvLockMode);
        // Fields from both key streams and all filters are merged into one list. A KeyField
        // records only name, value and operator, not which source it came from.
        ArrayList<KeyField> queryData =
            buildQueryData(keyDesc1, keyStream1, rop1,
                           keyDesc2, keyStream2, rop2, filters);
        // Only the values 1 and 2 are tested, so every other rangeQueryType falls through to
        // queryMaximum. The assert reports this only when assertions are enabled.
        if (rangeQueryType == RangeQueryType_RangeQuery)
        {
            query(managedClass, lockMode, queryData);
        }
        else if (rangeQueryType == RangeQueryType_MinimumQuery)
        {
            queryMinimum(managedClass, lockMode, queryData);
        }
        else
        {
            assert rangeQueryType == RangeQueryType_MaximumQuery :
                rangeQueryType + " != " + RangeQueryType_MaximumQuery;
            queryMaximum(managedClass, lockMode, queryData);
        }
    }

    /**
     * Audit the parameter class is Managed and that the keyName is legal on
     * the class
     * @param managedClass The class to audit
     * @param keyName The name of the key to audit
     * @exception com.lanbeto.platform.ManagedClassError This exception is thrown
     * if the managedClass parameter does not identify a Managed class.
     * @exception com.lanbeto.platform.KeyUnknownKeyNameError This exception
     * is thrown if the keyName is not the name of a key in managedClass
     */
    private static void audit(Class<?> managedClass,
                              String keyName)
    {
        // A class that is not Managed is rejected before its key annotations are searched.
        if (!ManagedObject.isManagedClass(managedClass))
        {
            throw new ManagedClassError(managedClass.getName() + " is not @Managed");
        }

        // Only annotations declared directly on managedClass are searched, so a key declared on a
        // superclass is not found and the method throws KeyUnknownKeyNameError.
        for(Annotation a : managedClass.getDeclaredAnnotations())
        {
            Class<?> annotationClass = a.annotationType();
            if (annotationClass == Key.class)
            {
                Key key = (Key) a;
                // Names are matched exactly with equals, so case matters, and a null keyName never
                // matches and ends in KeyUnknownKeyNameError.
                if (key.name().equals(keyName))
                {
                    // Found the key
                    return;
                }
            }
            else if (annotationClass == KeyList.class)
            {
                KeyList keyList = (KeyList) a;
                // A KeyList holds several Key annotations, and each is checked the same way as a
                // single Key.
                for(Key key : keyList.keys())
                {
                    if (key.name().equals(keyName))
                    {
                        // Found the key in a key list
                        return;
                    }
                }
            }
        }
        // This is reached when no declared Key or KeyList entry has the requested name, including
        // when the class declares no key annotations at all.
        throw new KeyUnknownKeyNameError("Key " + keyName + " is not defined on " +
                                         "Managed class " + managedClass.getName());
    }

    /**
     * Map an ObjSrv lock mode into a platform lock mode
     * @param objSrvLockMode The lock mode requested by the ObjSrv
     * API defined by KeyOptReadLock, KeyOptWriteLock, KeyOptNoLock.
     * @return The platform standard lock mode
     */
    private LockMode mapLockMode(int objSrvLockMode)
    {
        // The values map as 1 to READLOCK, 3 to NOLOCK and 2 to WRITELOCK.
        switch(objSrvLockMode)
        {
        case KeyOptReadLock:
            return LockMode.READLOCK;
        case KeyOptNoLock:
            return LockMode.NOLOCK;
        default:
            // Any other value also becomes WRITELOCK; the assert flags it only when assertions are
            // enabled.
            assert objSrvLockMode == KeyOptWriteLock;
            return LockMode.WRITELOCK;
        }
    }

    /**
     * Map an ObjSrv key comparison operator into a platform ROP
     * @param rop The ObjSrv ROP
     * @return The platform ROP
     */
    static KeyComparisonOperator mapComparisonOp(int rop)
    {
        // This maps the codes 1 to 6 (EQ, NEQ, GTE, GT, LTE, LT) to the platform operator of the
        // same name.
        switch(rop)
        {
        case ObjSrv_EQ:
            return KeyComparisonOperator.EQ;
        case ObjSrv_GTE:
            return KeyComparisonOperator.GTE;
        case ObjSrv_GT:
            return KeyComparisonOperator.GT;
        case ObjSrv_LTE:
            return KeyComparisonOperator.LTE;
        case ObjSrv_LT:
            return KeyComparisonOperator.LT;
        default:
            // Unknown values fall back to NEQ when assertions are disabled.
            assert rop == ObjSrv_NEQ;
            return KeyComparisonOperator.NEQ;
        }
    }

    /**
     * Map an ObjSrv key comparison operator into a platform ROP
     * assuming that the query is on a filter.
     * @param rop The ObjSrv ROP
     * @return The platform ROP
     */
    static KeyComparisonOperator mapFilterOp(int rop)
    {
        // Each filter operator maps to the negation of the ObjSrv operator
        switch(rop)
        {
            // For example, a filter passed ObjSrv_GT (4) becomes LTE, and ObjSrv_EQ (1) becomes
            // NEQ.
            case ObjSrv_EQ:
                return KeyComparisonOperator.NEQ;
            case ObjSrv_GTE:
                return KeyComparisonOperator.LT;
            case ObjSrv_GT:
                return KeyComparisonOperator.LTE;
            case ObjSrv_LTE:
                return KeyComparisonOperator.GT;
            case ObjSrv_LT:
                return KeyComparisonOperator.GTE;
            default:
                // Unknown values fall back to EQ when assertions are disabled.
                assert rop == ObjSrv_NEQ;
                return KeyComparisonOperator.EQ;
        }
    }

    /**
     * Build an array of query data for the query information
     * @param keyDescription The Java serialization stream class
     * with the key field information
     * @param keyStream The Java serialization stream with the key
     * values
     * @return The info as separate KeyField objects
     * @exception java.io.IOException This exception is thrown if anything
     * goes wrong while reading the key data off the input stream.
     * @exception java.lang.ClassNotFoundException This exception is thrown
     * if the class of one of the objects being deserialized cannot be found.
     */
     private ArrayList<KeyField> buildQueryData(ManagedObjectStreamClass keyDescription,
                                                ManagedObjectInputStream keyStream)
        throws IOException,
               ClassNotFoundException
    {
        // The list is always returned, and it is empty when the key description has no fields.
        ArrayList<KeyField> queryData = new ArrayList<KeyField>();

        // Read a data structure representing the key values
        ObjectInputStream.GetField gf = keyStream.readFields();

        // For each field in the key, build a KeyField object
        for(ObjectStreamField field : keyDescription.getFields())
        {
            // Fields are added in getFields() order, each with EQ, because this path serves the
            // exact match query.
            String fieldName = field.getName();

            // Get the value of the field.  Nulls are represented as Java nulls.
            Object value = gf.get(fieldName, null);

            // Build a KeyField
            KeyField keyField = new KeyField(fieldName, value, KeyComparisonOperator.EQ);

            // Add the KeyField object to our array for delivery to the client's query()
            queryData.add(keyField);
        }
        return queryData;
    }

    /**
     * Build an array of query data for the query information where
     * we have two keys
     * @param keyDescription1 The first Java serialization stream class
     * with the key field information
     * @param keyStream1 The first Java serialization stream with the key
     * values. This can be null to indicate that there is no first key value.
     * @param rop1 ROP for key 1
     * @param keyDescription2 The second Java serialization stream class
     * with the key field information
     * @param keyStream2 The second Java serialization stream with the key
     * values. This can be null to indicate that there is no second key value.
     * @param rop2 ROP for key 2
     * @param filters Array of filters, or null if there are none
     * @return The info as separate KeyField objects
     * @exception java.io.IOException This exception is thrown if anything
     * goes wrong while reading the key data off the input stream.
     * @exception java.lang.ClassNotFoundException This exception is thrown
     * if the class of one of the objects being deserialized cannot be found.
     */
     private ArrayList<KeyField> buildQueryData(ManagedObjectStreamClass keyDescription1,
                                                ManagedObjectInputStream keyStream1,
                                                int rop1,
                                                ManagedObjectStreamClass keyDescription2,
                                                ManagedObjectInputStream keyStream2,
                                                int rop2,
                                                KeyFilter[] filters)
        throws IOException,
               ClassNotFoundException
    {
        // The result order is key 1 fields, then key 2 fields, then one entry per filter. For
        // example, a two-field key 1 with GTE, a two-field key 2 with LT and one filter give five
        // KeyFields.
        ArrayList<KeyField> queryData = new ArrayList<KeyField>();

        // A null stream means there is no first key value; its description is then not read and no
        // fields are added.
        if (keyStream1 != null)
        {
            // Read a data structure representing the key values
            ObjectInputStream.GetField gf = keyStream1.readFields();

            // For each field in the key, build a KeyField object
            KeyComparisonOperator rop = mapComparisonOp(rop1);
            // Every field of key 1 carries the same operator, mapped once from rop1.
            for(ObjectStreamField field : keyDescription1.getFields())
            {
                String fieldName = field.getName();

                // Get the value of the field.  Nulls are represented as Java nulls.
                Object value = gf.get(fieldName, null);

                // Build a KeyField
                KeyField keyField = new KeyField(fieldName, value, rop);

                // Add the KeyField object to our array for delivery to the client's query()
                queryData.add(keyField);
            }
        }

        // Only process the second key value if we have one
        if (keyStream2 != null)
        {
            // Read a data structure representing the key values
            ObjectInputStream.GetField gf = keyStream2.readFields();

            // For each field in the key, build a KeyField object
            KeyComparisonOperator rop = mapComparisonOp(rop2);
            // Every field of key 2 carries the operator mapped from rop2, which may differ from
            // key 1's operator.
            for(ObjectStreamField field : keyDescription2.getFields())
            {
                String fieldName = field.getName();

                // Get the value of the field.  Nulls are represented as Java nulls.
                Object value = gf.get(fieldName, null);

                // Build a KeyField
                KeyField keyField = new KeyField(fieldName, value, rop);

                // Add the KeyField object to our array for delivery to the client's query()
                queryData.add(keyField);
            }
        }

        // filters is null rather than empty when there are none; an empty array adds nothing.
        if (filters != null)
        {
            // Each filter reads its own stream once and contributes exactly one KeyField, however
            // many fields its key has.
            for(KeyFilter filter : filters)
            {
                // Read a data structure representing the key values
                ObjectInputStream.GetField gf = filter.m_keyData.readFields();

                // keyDepth indexes the description's fields, so it must be between 0 and
                // fields.length - 1 or the lookup throws ArrayIndexOutOfBoundsException.
                int keyDepth = filter.m_keyDepth;
                ObjectStreamField[] fields = filter.m_keyDescription.getFields();

                // Only the field at the filter's key depth is used
                ObjectStreamField field = fields[keyDepth];

                String fieldName = field.getName();

                // Get the value of the field.  Nulls are represented as Java nulls.
                Object value = gf.get(fieldName, null);

                // Build a KeyField
                KeyField keyField = new KeyField(fieldName, value, filter.m_rop);

                // Add the KeyField object to our array for delivery to the client's query()
                queryData.add(keyField);
            }
        }

        return queryData;
    }

    /**
     * Use the shutdown hook to delete all the query notifiers
     */
    static
    {
        // The hook is registered once, when Query is initialized, and it deletes every Query
        // notifier recorded in this JVM.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                new Transaction("Query notifier shutdown")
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
     * Internal hash used to track the Query notifiers created in this
     * JVM so that they can be deleted during shutdown.  This class is not
     * exposed as API to clients, and the only way to create query
     * notifiers is through the constructor.
     */
    private static class NotifierHash
    {
        /**
         * Install the notifier into the hash
         * @param query The Query to place into the hash
         */
        static synchronized void addToHash(Query<?> query)
        {
            m_installedNotifiers.add(query);
        }

        /**
         * Delete all installed notifiers that still exist
         */
        static synchronized void clearNotifiers()
        {
            for(Query<?> query : m_installedNotifiers)
            {
                // Notifiers that isEmpty reports as gone, such as ones deleted before shutdown,
                // are skipped.
                if (!ManagedObject.isEmpty(query))
                {
                    ManagedObject.delete(query);
                }
            }
        }

        /**
         * The set of installed query notifiers
         */
        static final HashSet<Query<?>> m_installedNotifiers =
            new HashSet<Query<?>>();
    }
}

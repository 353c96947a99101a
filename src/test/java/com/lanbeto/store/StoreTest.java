/*
 * Tests the store's three notifier kinds, Record, Extent and Query, by installing subclasses
 * inside Transactions through inTransaction(). It then calls the ...Internal methods the object
 * server uses, either by reflection through invoke() or directly where this package can reach
 * them. Recorder, Lister and Finder only keep the last callback in fields, so each test reads back
 * the call name, lock mode and key fields as text. Further cases check the integer mappings for
 * codes, lock options, ranged types and operators, the errors for unmanaged classes and unknown
 * keys, and the shutdown cleanup. That cleanup is reached through each kind's nested NotifierHash
 * class.
 */
package com.lanbeto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.KeyUnknownKeyNameError;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ManagedObjectInputStream;
import com.lanbeto.platform.ManagedObjectStreamClass;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.Test;

/**
 * The notifiers installed in Transactions and called as the object server calls them.
 */
public class StoreTest
{
    /** A managed class with a single key */
    @Managed
    @Key(name = "ById", fields = {"id"})
    static class Item
    {
        /** Key field */
        int id;
    }

    /** A managed class with a key list */
    @Managed
    @KeyList(keys = {@Key(name = "ById", fields = {"id"}),
                     @Key(name = "ByName", fields = {"name", "id"})})
    static class Part
    {
        /** Key field */
        int id;

        /** Key field */
        String name;
    }

    /** A class that is not managed */
    static class Plain
    {
    }

    /**
     * Keeps the last notification
     * @param <T> The Managed type
     */
    @Managed
    static class Recorder<T> extends Record<T>
    {
        /**
         * Constructor
         * @param managedClass The Managed class
         */
        Recorder(Class<T> managedClass)
        {
            super(managedClass);
        }

        /**
         * Constructor
         * @param managedClass Name of the Managed class
         */
        Recorder(String managedClass)
        {
            // A by-name install resolves the class itself; a name that loads nothing, or a class
            // without @Managed, throws ManagedClassError, as installByNameOfMissingClassFails
            // checks.
            super(managedClass);
        }

        /** {@inheritDoc} */
        @Override
        public void created(T object)
        {
            // Each callback overwrites both fields, so a test sees only the latest notification.
            m_call = "created";
            m_object = object;
        }

        /** {@inheritDoc} */
        @Override
        public void modified(T object)
        {
            m_call = "modified";
            m_object = object;
        }

        /** {@inheritDoc} */
        @Override
        public void deleted(T object)
        {
            m_call = "deleted";
            m_object = object;
        }

        /** Last callback */
        String m_call;

        /** Object of the last callback */
        Object m_object;
    }

    /**
     * Keeps the last extent read
     * @param <T> The Managed type
     */
    @Managed
    static class Lister<T> extends Extent<T>
    {
        /**
         * Constructor
         * @param managedClass The Managed class
         */
        Lister(Class<T> managedClass)
        {
            super(managedClass);
        }

        /**
         * Constructor
         * @param managedClass Name of the Managed class
         */
        Lister(String managedClass)
        {
            super(managedClass);
        }

        /** {@inheritDoc} */
        @Override
        public void extent(Class<? extends T> managedClass, LockMode lockMode)
        {
            // Keeps the class the server passed, which may be a subclass of T, and the lock mode
            // already mapped back from its ordinal.
            m_class = managedClass;
            m_lockMode = lockMode;
        }

        /** Class of the last read */
        Class<?> m_class;

        /** Lock mode of the last read */
        LockMode m_lockMode;
    }

    /**
     * Keeps the last query
     * @param <T> The Managed type
     */
    @Managed
    static class Finder<T> extends Query<T>
    {
        /**
         * Constructor
         * @param managedClass The Managed class
         * @param keyName Name of the key
         */
        Finder(Class<T> managedClass, String keyName)
        {
            super(managedClass, keyName);
        }

        /**
         * Constructor
         * @param managedClass Name of the Managed class
         * @param keyName Name of the key
         */
        Finder(String managedClass, String keyName)
        {
            super(managedClass, keyName);
        }

        /** {@inheritDoc} */
        @Override
        public void query(Class<? extends T> managedClass, LockMode lockMode,
                          ArrayList<KeyField> keyData)
        {
            keep("query", lockMode, keyData);
        }

        /** {@inheritDoc} */
        @Override
        public void queryMinimum(Class<? extends T> managedClass, LockMode lockMode,
                                 ArrayList<KeyField> keyData)
        {
            keep("queryMinimum", lockMode, keyData);
        }

        /** {@inheritDoc} */
        @Override
        public void queryMaximum(Class<? extends T> managedClass, LockMode lockMode,
                                 ArrayList<KeyField> keyData)
        {
            keep("queryMaximum", lockMode, keyData);
        }

        /**
         * Keep a query
         * @param call The callback
         * @param lockMode The lock mode
         * @param keyData The key fields
         */
        private void keep(String call, LockMode lockMode, ArrayList<KeyField> keyData)
        {
            m_call = call;
            m_lockMode = lockMode;
            // String.valueOf gives "null" for a null list and otherwise ArrayList's [a, b] form
            // with each KeyField's own text, e.g. [name EQ [bolt], id EQ [7]]; the tests compare
            // against that string.
            m_keyData = String.valueOf(keyData);
        }

        /** Last callback */
        String m_call;

        /** Lock mode of the last query */
        LockMode m_lockMode;

        /** Key fields of the last query */
        String m_keyData;
    }

    /** The fields of Part's ByName key */
    private static final ManagedObjectStreamClass BY_NAME =
        new ManagedObjectStreamClass(Part.class, "name", "id");

    /**
     * Run work in a Transaction, as an application installs its notifiers
     * @param work The work
     * @param <N> Type of its result
     * @return Its result
     */
    private static <N> N inTransaction(Supplier<N> work)
    {
        // An AtomicReference carries the result out of the anonymous Transaction, whose run()
        // returns nothing and cannot assign a local; it is read only after execute() returns.
        AtomicReference<N> result = new AtomicReference<>();
        new Transaction("test")
        {
            @Override
            protected void run()
            {
                // An Error thrown by work, such as ManagedClassError, leaves run() and reaches the
                // caller through execute(); the assertThrows cases depend on this.
                result.set(work.get());
            }
        }.execute();
        return result.get();
    }

    /**
     * Call a private method by reflection, as the object server does
     * @param owner Class that declares the method
     * @param name Name of the method
     * @param target Object to call it on, null for a static method
     * @param args Arguments
     * @exception java.lang.Exception This exception is thrown if the call fails.
     */
    private static void invoke(Class<?> owner, String name, Object target, Object... args)
        throws Exception
    {
        // Calls the first declared method with the name and stops; a name that matches nothing
        // calls nothing, and an exception from the call arrives wrapped in
        // InvocationTargetException.
        for (Method m : owner.getDeclaredMethods())
        {
            if (m.getName().equals(name))
            {
                m.setAccessible(true);
                // target is null for a static method, as clearNotifiers passes it; args must fit
                // the parameter types after boxing, e.g. an Integer for an int code.
                m.invoke(target, args);
                return;
            }
        }
    }

    /**
     * Keys of Part by name
     * @param name Value of name
     * @param id Value of id
     * @return The stream
     * @exception java.lang.Exception This exception is thrown if the stream cannot be set up.
     */
    private static ManagedObjectInputStream byName(String name, int id) throws Exception
    {
        // Values follow BY_NAME's field order, name then id, so byName("bolt", 7) gives name bolt
        // and id 7.
        return new ManagedObjectInputStream(BY_NAME, name, id);
    }

    /**
     * Job 1: a Record installed by Class or by name is told of each change
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void recordIsToldOfCreatedModifiedDeleted() throws Exception
    {
        // Item is installed by Class and Part by name; both lookups below must return the very
        // objects built here.
        Recorder<Item> record = inTransaction(() -> new Recorder<>(Item.class));
        Recorder<Part> byName = inTransaction(() -> new Recorder<Part>(Part.class.getName()));
        assertSame(record, Record.getNotifier(Item.class));
        assertSame(byName, Record.getNotifier(Part.class.getName()));

        Item item = new Item();
        // Indexed by the code modifiedInternal gets: 1 created, 2 deleted, 3 modified; slot 0 is
        // unused.
        String[] calls = {null, "created", "deleted", "modified"};
        for (int code = 1; code <= 3; code++)
        {
            // Cleared each round so that assertSame proves this call set it, not an earlier one.
            record.m_object = null;
            invoke(Record.class, "modifiedInternal", record, item, code);
            assertEquals(calls[code], record.m_call);
            assertSame(item, record.m_object);
        }
    }

    /**
     * Job 2: an Extent installed by Class or by name is told of a read with its lock mode
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void extentIsToldOfReadWithLockMode() throws Exception
    {
        Lister<Item> extent = inTransaction(() -> new Lister<>(Item.class));
        Lister<Part> byName = inTransaction(() -> new Lister<Part>(Part.class.getName()));
        assertSame(extent, Extent.getNotifier(Item.class));
        // Part was installed by name yet is found by Class, so both routes land in one table.
        assertSame(byName, Extent.getNotifier(Part.class));

        // The ordinal is passed, not a lock option, and must come back as the same LockMode.
        invoke(Extent.class, "extentInternal", extent, Item.class, LockMode.WRITELOCK.ordinal());
        assertSame(Item.class, extent.m_class);
        assertEquals(LockMode.WRITELOCK, extent.m_lockMode);
    }

    /**
     * Job 3: an exact query reaches query() with each key field EQ
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void exactQueryGivesEachKeyFieldEqual() throws Exception
    {
        Finder<Part> query = inTransaction(() -> new Finder<>(Part.class, "ByName"));
        // Despite its name, byName is installed on Item's ById key by class name; getKeyName
        // returns the key given at install.
        Finder<Item> byName = inTransaction(() -> new Finder<Item>(Item.class.getName(), "ById"));
        assertSame(query, Query.getNotifier(Part.class, "ByName"));
        assertSame(byName, Query.getNotifier(Item.class, "ById"));
        assertEquals("ById", byName.getKeyName());

        // Called directly, not by reflection; KeyOptReadLock maps to READLOCK, and every field of
        // ByName becomes EQ in key order, name then id.
        query.querySimpleInternal(Part.class, Query.KeyOptReadLock, byName("bolt", 7));
        assertEquals("query", query.m_call);
        assertEquals(LockMode.READLOCK, query.m_lockMode);
        assertEquals("[name EQ [bolt], id EQ [7]]", query.m_keyData);
    }

    /**
     * Job 4: a ranged query gives the first bound, the second bound, then each filter
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void rangedQueryGivesBoundsThenFilters() throws Exception
    {
        Finder<Part> query = inTransaction(() -> new Finder<>(Part.class, "ByName"));
        // Depth 1 selects the filter's second field, id, so only 5 is used and m is ignored; EQ on
        // a filter is negated to NEQ.
        KeyFilter filter = new KeyFilter(BY_NAME, byName("m", 5), 1, Query.ObjSrv_EQ);
        // Ranged type 1 reaches query(); the start-bound fields come first, then the end-bound
        // fields, then each filter, which gives the list asserted below.
        query.queryOrderedInternal(Part.class, Query.KeyOptNoLock, 1,
                                   BY_NAME, byName("a", 1), Query.ObjSrv_GTE,
                                   BY_NAME, byName("z", 9), Query.ObjSrv_LT,
                                   new KeyFilter[] {filter});
        assertEquals("query", query.m_call);
        assertEquals(LockMode.NOLOCK, query.m_lockMode);
        assertEquals("[name GTE [a], id GTE [1], name LT [z], id LT [9], id NEQ [5]]",
                     query.m_keyData);
    }

    /**
     * Job 5: the shutdown hooks' cleanup deletes every installed notifier, and StoreUtil
     * removes a notifier by its class name
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void shutdownDeletesInstalledNotifiers() throws Exception
    {
        Recorder<Item> record = inTransaction(() -> new Recorder<>(Item.class));
        Lister<Item> extent = inTransaction(() -> new Lister<>(Item.class));
        Finder<Item> query = inTransaction(() -> new Finder<>(Item.class, "ById"));
        // Notifiers built on several threads at once are all kept for the cleanup
        List<Object> built = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new Thread(() ->
            {
                // 4 threads × 10000 rounds × 3 kinds gives 120000 notifiers, each installed in its
                // own Transaction on the same class and key.
                for (int j = 0; j < 10000; j++)
                {
                    built.add(inTransaction(() -> new Recorder<>(Item.class)));
                    built.add(inTransaction(() -> new Lister<>(Item.class)));
                    built.add(inTransaction(() -> new Finder<>(Item.class, "ById")));
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads)
        {
            // join makes sure every notifier has been built and added before the cleanup runs.
            thread.join();
        }
        // The three earlier notifiers are added too, so the check covers every notifier installed
        // for Item, not only the one getNotifier would return.
        built.addAll(Arrays.asList(record, extent, query));
        clearNotifiers();
        for (Object notifier : built)
        {
            // isEmpty is true once ManagedObject.delete has run on the object, so the cleanup must
            // have deleted each of these.
            assertTrue(ManagedObject.isEmpty(notifier));
        }
        assertNull(Record.getNotifier(Item.class));
        assertNull(Extent.getNotifier(Item.class));
        assertNull(Query.getNotifier(Item.class, "ById"));

        // A fresh set is installed so the by-name removal is tested on its own.
        inTransaction(() -> new Recorder<>(Item.class));
        inTransaction(() -> new Lister<>(Item.class));
        inTransaction(() -> new Finder<>(Item.class, "ById"));
        // Takes the managed class name and the notifier class name as strings;
        // Recorder.class.getName() is the nested binary name, with $.
        StoreUtil.shutdownClearRecordNotifier(Item.class.getName(), Recorder.class.getName());
        StoreUtil.shutdownClearExtentNotifier(Item.class.getName(), Lister.class.getName());
        StoreUtil.shutdownClearQueryNotifier(Item.class.getName(), Finder.class.getName());
        assertNull(Record.getNotifier(Item.class));
        assertNull(Extent.getNotifier(Item.class));
        assertNull(Query.getNotifier(Item.class, "ById"));
    }

    /**
     * Run the cleanup of each shutdown hook in a Transaction, as the hooks do
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    private static void clearNotifiers() throws Exception
    {
        for (Class<?> kind : new Class<?>[] {Record.class, Extent.class, Query.class})
        {
            // Each kind keeps its notifiers in a nested class named NotifierHash, loaded by binary
            // name, e.g. com.lanbeto.store.Record$NotifierHash; its static clearNotifiers runs
            // inside a Transaction.
            Class<?> hash = Class.forName(kind.getName() + "$NotifierHash");
            inTransaction(() ->
            {
                try
                {
                    // null target because clearNotifiers is called as static; the Supplier lambda
                    // cannot throw checked exceptions, so a failure is rethrown as
                    // IllegalStateException.
                    invoke(hash, "clearNotifiers", null);
                }
                catch (Exception ex)
                {
                    throw new IllegalStateException(ex);
                }
                // inTransaction needs a Supplier, so the work returns null.
                return null;
            });
        }
    }

    /**
     * The cleanup passes over a notifier that is already deleted
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void shutdownPassesOverDeletedNotifiers() throws Exception
    {
        // One notifier of each kind is installed for Part, and all three are deleted in a single
        // Transaction before the cleanup sees them.
        Object[] notifiers = {inTransaction(() -> new Recorder<>(Part.class)),
                              inTransaction(() -> new Lister<>(Part.class)),
                              inTransaction(() -> new Finder<>(Part.class, "ById"))};
        inTransaction(() ->
        {
            for (Object notifier : notifiers)
            {
                // ManagedObject.delete refuses a second delete of the same object, so
                // clearNotifiers has to pass over these instead of deleting them again.
                ManagedObject.delete(notifier);
            }
            return null;
        });
        clearNotifiers();
        // A deleted notifier is no longer returned by the lookup.
        assertNull(Record.getNotifier(Part.class));
    }

    /**
     * The class must be @Managed and the key declared on it, as a @Key or in a @KeyList
     */
    @Test
    public void auditRejectsUnmanagedClassAndUnknownKey()
    {
        // Plain lacks @Managed, so every kind fails, both when installing in a Transaction and in
        // the static lookups.
        assertThrows(ManagedClassError.class,
                     () -> inTransaction(() -> new Recorder<>(Plain.class)));
        assertThrows(ManagedClassError.class, () -> inTransaction(() -> new Lister<>(Plain.class)));
        assertThrows(ManagedClassError.class,
                     () -> inTransaction(() -> new Finder<>(Plain.class, "ById")));
        assertThrows(ManagedClassError.class, () -> Record.getNotifier(Plain.class));
        assertThrows(ManagedClassError.class, () -> Extent.getNotifier(Plain.class));
        assertThrows(ManagedClassError.class, () -> Query.getNotifier(Plain.class, "ById"));
        // Item declares only ById, through a single @Key, so ByName is unknown there even though
        // Part has it.
        assertThrows(KeyUnknownKeyNameError.class,
                     () -> inTransaction(() -> new Finder<>(Item.class, "ByName")));
        // Key names are matched by case: byname is not ByName.
        assertThrows(KeyUnknownKeyNameError.class, () -> Query.getNotifier(Part.class, "byname"));
    }

    /**
     * A class name that does not exist, or names no @Managed class, gives ManagedClassError
     */
    @Test
    public void installByNameOfMissingClassFails()
    {
        // no.Such cannot be loaded, yet the error is ManagedClassError, not
        // ClassNotFoundException.
        assertThrows(ManagedClassError.class, () -> inTransaction(() -> new Recorder<>("no.Such")));
        assertThrows(ManagedClassError.class, () -> inTransaction(() -> new Lister<>("no.Such")));
        assertThrows(ManagedClassError.class,
                     () -> inTransaction(() -> new Finder<>("no.Such", "ById")));
        // A name that loads but lacks @Managed fails the same way.
        assertThrows(ManagedClassError.class,
                     () -> inTransaction(() -> new Recorder<>(Plain.class.getName())));
        assertThrows(ManagedClassError.class,
                     () -> inTransaction(() -> Record.getNotifier("no.Such")));
    }

    /**
     * Lock options 1, 2, 3 are READLOCK, WRITELOCK, NOLOCK; ranged types 1, 2, 3 are query,
     * queryMinimum, queryMaximum
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void lockOptionsAndRangedTypesMap() throws Exception
    {
        Finder<Part> query = inTransaction(() -> new Finder<>(Part.class, "ByName"));
        // Indexed by the lock option and the ranged type: 1 READLOCK and query, 2 WRITELOCK and
        // queryMinimum, 3 NOLOCK and queryMaximum.
        LockMode[] locks = {null, LockMode.READLOCK, LockMode.WRITELOCK, LockMode.NOLOCK};
        String[] calls = {null, "query", "queryMinimum", "queryMaximum"};
        for (int i = 1; i <= 3; i++)
        {
            query.querySimpleInternal(Part.class, i, byName("a", 1));
            assertEquals(locks[i], query.m_lockMode);
            // The lock option and the ranged type both take i; the null end bound and null filters
            // leave only the GT start bound.
            query.queryOrderedInternal(Part.class, i, i, BY_NAME, byName("a", 1), Query.ObjSrv_GT,
                                       null, null, 0, null);
            assertEquals(calls[i], query.m_call);
            assertEquals(locks[i], query.m_lockMode);
        }
    }

    /**
     * A bound operator keeps its meaning, a filter operator is negated, and a null bound
     * adds no fields
     * @exception java.lang.Exception This exception is thrown if a call fails.
     */
    @Test
    public void operatorsMapAndNullBoundAddsNothing() throws Exception
    {
        // Bound operators keep their meaning, in ObjSrv order 1 to 6: EQ, NEQ, GTE, GT, LTE, LT.
        KeyComparisonOperator[] bounds = {KeyComparisonOperator.EQ, KeyComparisonOperator.NEQ,
            KeyComparisonOperator.GTE, KeyComparisonOperator.GT,
            KeyComparisonOperator.LTE, KeyComparisonOperator.LT};
        // Filter operators give the opposite test: EQ becomes NEQ, GTE becomes LT, GT becomes LTE,
        // and so on.
        KeyComparisonOperator[] filters = {KeyComparisonOperator.NEQ, KeyComparisonOperator.EQ,
            KeyComparisonOperator.LT, KeyComparisonOperator.LTE,
            KeyComparisonOperator.GT, KeyComparisonOperator.GTE};
        // Expects ObjSrv_EQ to be 1 and ObjSrv_LT 6, so rop - 1 indexes both arrays; e.g. rop 3
        // gives GTE as a bound and LT as a filter.
        for (int rop = Query.ObjSrv_EQ; rop <= Query.ObjSrv_LT; rop++)
        {
            assertEquals(bounds[rop - 1], Query.mapComparisonOp(rop));
            assertEquals(filters[rop - 1], Query.mapFilterOp(rop));
        }

        Finder<Part> query = inTransaction(() -> new Finder<>(Part.class, "ByName"));
        // Ranged type 3 with a null start bound: only the LTE end-bound fields of name and id are
        // added.
        query.queryOrderedInternal(Part.class, Query.KeyOptReadLock, 3,
                                   null, null, 0, BY_NAME, byName("z", 9), Query.ObjSrv_LTE, null);
        assertEquals("[name LTE [z], id LTE [9]]", query.m_keyData);
    }
}

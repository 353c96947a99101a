/*
 * Installs print-only notifiers for Order and then plays the object server's side against them.
 * Inside one Transaction it builds a Record, an Extent and two Query notifiers, some by Class and
 * some by class name, and uses mistake() to show the Errors that bad installs raise. After that
 * transaction has executed, it fetches the same notifiers with the static getNotifier lookups. It
 * then calls their private ...Internal methods, found by internal(), with the integer codes, lock
 * options and key streams the server hands over, so each override prints what it was told.
 */
package com.lanbeto.example;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ManagedObjectInputStream;
import com.lanbeto.platform.ManagedObjectStreamClass;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.store.Extent;
import com.lanbeto.store.KeyField;
import com.lanbeto.store.Query;
import com.lanbeto.store.Record;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The notifiers at work: the application's part installs them on Order, and the object server's
 * part, as the runtime does it, looks them up and calls their internal methods by reflection.
 */
public class Example
{
    /**
     * An order, with keys by number and by customer
     */
    @Managed
    @KeyList(keys = {@Key(name = "ByNumber", fields = {"number"}),
                     @Key(name = "ByCustomer", fields = {"customer", "number"})})
    public static class Order
    {
        /**
         * Constructor
         * @param number Number of the order
         * @param customer Customer of the order
         */
        Order(int number, String customer)
        {
            this.number = number;
            this.customer = customer;
        }

        /**
         * Create a string representation of the order
         * @return String representation
         */
        @Override
        public String toString()
        {
            // The printers concatenate this, so creating the first order prints "created Order 1
            // of ann".
            return "Order " + number + " of " + customer;
        }

        /** Number of the order */
        int number;

        /** Customer of the order */
        String customer;
    }

    /**
     * Prints the objects of T created, modified and deleted
     * @param <T> The Managed type
     */
    @Managed
    public static class Printer<T> extends Record<T>
    {
        /**
         * Constructor
         * @param managedClass The Managed class
         */
        Printer(Class<T> managedClass)
        {
            // A class without @Managed, such as Object, makes this install throw
            // ManagedClassError, as main() shows through mistake().
            super(managedClass);
        }

        /** {@inheritDoc} */
        @Override
        public void created(T object)
        {
            // Reached through Record's private modifiedInternal with code 1; code 3 reaches
            // modified() and code 2 deleted(), as main() and the tests use them.
            System.out.println("created " + object);
        }

        /** {@inheritDoc} */
        @Override
        public void modified(T object)
        {
            System.out.println("modified " + object);
        }

        /** {@inheritDoc} */
        @Override
        public void deleted(T object)
        {
            System.out.println("deleted " + object);
        }
    }

    /**
     * Prints the reads of the Order extent
     */
    @Managed
    public static class OrderExtent extends Extent<Order>
    {
        /**
         * Constructor
         * @param managedClass Name of the Managed class
         */
        OrderExtent(String managedClass)
        {
            super(managedClass);
        }

        /** {@inheritDoc} */
        @Override
        public void extent(Class<? extends Order> managedClass, LockMode lockMode)
        {
            // extentInternal is handed LockMode.ordinal() and maps it back, so a READLOCK read
            // prints "extent Order READLOCK".
            System.out.println("extent " + managedClass.getSimpleName() + " " + lockMode);
        }
    }

    /**
     * Prints the queries on a key of Order
     */
    @Managed
    public static class OrderQuery extends Query<Order>
    {
        /**
         * Constructor
         * @param managedClass The Managed class
         * @param keyName Name of the key
         */
        OrderQuery(Class<Order> managedClass, String keyName)
        {
            super(managedClass, keyName);
        }

        /**
         * Constructor
         * @param managedClass Name of the Managed class
         * @param keyName Name of the key
         */
        OrderQuery(String managedClass, String keyName)
        {
            super(managedClass, keyName);
        }

        /** {@inheritDoc} */
        @Override
        public void query(Class<? extends Order> managedClass, LockMode lockMode,
                          ArrayList<KeyField> keyData)
        {
            // getKeyName() gives the key named at install, so one class serves both ByNumber and
            // ByCustomer; keyData prints each KeyField as name, operator and value, e.g. [number
            // EQ [1]].
            System.out.println("query " + getKeyName() + " " + lockMode + " " + keyData);
        }

        /** {@inheritDoc} */
        @Override
        public void queryMinimum(Class<? extends Order> managedClass, LockMode lockMode,
                                 ArrayList<KeyField> keyData)
        {
            // Chosen when queryOrderedInternal gets ranged type 2; type 1 reaches query() and type
            // 3 queryMaximum().
            System.out.println("queryMinimum " + getKeyName() + " " + lockMode + " " + keyData);
        }

        /** {@inheritDoc} */
        @Override
        public void queryMaximum(Class<? extends Order> managedClass, LockMode lockMode,
                                 ArrayList<KeyField> keyData)
        {
            System.out.println("queryMaximum " + getKeyName() + " " + lockMode + " " + keyData);
        }
    }

    /**
     * Print the message of a mistake the code checks
     * @param mistake The mistake
     */
    private static void mistake(Runnable mistake)
    {
        // Catches Error, not Exception, because ManagedClassError and KeyUnknownKeyNameError both
        // extend Error; any other throwable still propagates.
        try
        {
            mistake.run();
        }
        catch (Error ex)
        {
            System.out.println(ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Get an internal method, as the object server does
     * @param base Class that declares it
     * @param name Name of the method
     * @return The method
     */
    private static Method internal(Class<?> base, String name)
    {
        // getDeclaredMethods lists only what base itself declares, so base must be the declaring
        // class (Record, not Printer); the first method with the name wins, whatever its
        // parameters.
        for (Method method : base.getDeclaredMethods())
        {
            if (method.getName().equals(name))
            {
                // Opens a private method to Method.invoke, which would otherwise throw
                // IllegalAccessException.
                method.setAccessible(true);
                return method;
            }
        }
        // An unknown name fails here at once instead of as a null Method at the later invoke.
        throw new IllegalArgumentException(name);
    }

    /**
     * Run the example
     * @param args Not used
     * @exception java.lang.Exception This exception is thrown if a reflective call fails.
     */
    public static void main(String[] args) throws Exception
    {
        // The application's part
        new Transaction("Install notifiers")
        {
            @Override
            protected void run()
            {
                // Each constructor installs itself on Order, so the objects need not be kept: the
                // server's part fetches them again through getNotifier.
                new Printer<Order>(Order.class);
                new OrderExtent(Order.class.getName());
                Query<Order> byNumber = new OrderQuery(Order.class, "ByNumber");
                // Installing by class name reaches the same table as by Class, so the later
                // lookups by Order.class find this one too.
                Query<Order> byCustomer = new OrderQuery(Order.class.getName(), "ByCustomer");
                System.out.println("installed queries on " + byNumber.getKeyName() + ", "
                                   + byCustomer.getKeyName());
                // Object carries no @Managed, so this throws ManagedClassError and mistake prints
                // it.
                mistake(() -> new Printer<Object>(Object.class));
                // ByDate is neither of Order's @KeyList keys, so this gives
                // KeyUnknownKeyNameError.
                mistake(() -> new OrderQuery(Order.class, "ByDate"));
                // A lookup by a name that resolves to no @Managed class throws ManagedClassError
                // without installing anything.
                mistake(() -> Record.getNotifier("com.lanbeto.example.Invoice"));
            }
        }.execute();

        // The object server's part: objects created, modified, deleted
        Method modified = internal(Record.class, "modifiedInternal");
        // The codes passed below are the ones modifiedInternal maps: 1 created, 3 modified, 2
        // deleted.
        Order first = new Order(1, "ann");
        Order second = new Order(2, "bob");
        // Code 1 prints "created Order 1 of ann"; the notifier is looked up by Class on every
        // call.
        modified.invoke(Record.getNotifier(Order.class), first, 1);
        modified.invoke(Record.getNotifier(Order.class), second, 1);
        // Changed before the code-3 call, so it prints "modified Order 1 of amy": the callback
        // gets the live object.
        first.customer = "amy";
        modified.invoke(Record.getNotifier(Order.class), first, 3);
        // Code 2 prints "deleted Order 2 of bob".
        modified.invoke(Record.getNotifier(Order.class), second, 2);
        ManagedObject.delete(second);

        // Reads of the extent
        Method extent = internal(Extent.class, "extentInternal");
        // extentInternal takes the LockMode ordinal itself, unlike the query lock options, where 3
        // means NOLOCK; this prints "extent Order READLOCK" and the next line "extent Order
        // NOLOCK".
        extent.invoke(Extent.getNotifier(Order.class), Order.class, LockMode.READLOCK.ordinal());
        extent.invoke(Extent.getNotifier(Order.class), Order.class, LockMode.NOLOCK.ordinal());

        // Exact queries on ByNumber with lock options 1 and 3
        Query<?> byNumber = Query.getNotifier(Order.class, "ByNumber");
        Query<?> byCustomer = Query.getNotifier(Order.class, "ByCustomer");
        // Each stream class names key fields in key order, and each ManagedObjectInputStream below
        // gives its values in that same order, e.g. customer amy, then number 2.
        ManagedObjectStreamClass number = new ManagedObjectStreamClass(Order.class, "number");
        ManagedObjectStreamClass customer =
            new ManagedObjectStreamClass(Order.class, "customer", "number");
        Method simple = internal(Query.class, "querySimpleInternal");
        // Lock option 1 is READLOCK and every key field becomes EQ: "query ByNumber READLOCK
        // [number EQ [1]]".
        simple.invoke(byNumber, Order.class, 1, new ManagedObjectInputStream(number, 1));
        // Option 3 is NOLOCK: "query ByNumber NOLOCK [number EQ [2]]".
        simple.invoke(byNumber, Order.class, 3, new ManagedObjectInputStream(number, 2));

        // Ranged queries: a minimum, a range with a filter on depth 1, a maximum
        Class<?> filterClass = Class.forName("com.lanbeto.store.KeyFilter");
        // Takes the first declared constructor; the arguments given match KeyFilter(streamClass,
        // stream, depth, operator) as the tests call it.
        Constructor<?> filter = filterClass.getDeclaredConstructors()[0];
        filter.setAccessible(true);
        // A real KeyFilter[] is built, not an Object[], so that Method.invoke accepts it for the
        // array parameter; a plain Object[] would fail the argument check.
        Object[] filters = (Object[]) Array.newInstance(filterClass, 1);
        // Depth 1 picks the second field, number, and operator 1 (EQ) is negated for a filter, so
        // this adds number NEQ [2]; the value amy is never used.
        filters[0] = filter.newInstance(customer, new ManagedObjectInputStream(customer, "amy", 2),
                                        1, 1);
        Method ordered = internal(Query.class, "queryOrderedInternal");
        // Lock 1 READLOCK, type 2 queryMinimum, start bound GTE (3) on number 1, and a null end
        // that adds nothing: "queryMinimum ByNumber READLOCK [number GTE [1]]".
        ordered.invoke(byNumber, Order.class, 1, 2,
                       number, new ManagedObjectInputStream(number, 1), 3, null, null, 0, null);
        // WRITELOCK query from GTE amy,1 to LT (6) bob,9, then the filter: [customer GTE [amy],
        // number GTE [1], customer LT [bob], number LT [9], number NEQ [2]].
        ordered.invoke(byCustomer, Order.class, 2, 1,
                       customer, new ManagedObjectInputStream(customer, "amy", 1), 3,
                       customer, new ManagedObjectInputStream(customer, "bob", 9), 6, filters);
        // NOLOCK queryMaximum with only an end bound, LTE (5) on 9: "queryMaximum ByNumber NOLOCK
        // [number LTE [9]]".
        ordered.invoke(byNumber, Order.class, 3, 3,
                       null, null, 0, number, new ManagedObjectInputStream(number, 9), 5, null);
    }
}

// Stand-in for the platform runtime: a transaction, which also loads the object server's library.
package com.lanbeto.platform;

/**
 * A unit of work on managed objects.  Subclasses put the work in run().
 */
public abstract class Transaction
{
    /**
     * Constructor
     * @param name Name of the transaction
     */
    public Transaction(String name)
    {
        m_name = name;
    }

    /**
     * The work of the transaction
     */
    protected abstract void run();

    /**
     * Run the transaction
     */
    public void execute()
    {
        run();
    }

    /**
     * Name of the transaction
     */
    private final String m_name;

    /**
     * Load the object server's native library
     */
    static
    {
        System.loadLibrary("objsrv");
    }
}

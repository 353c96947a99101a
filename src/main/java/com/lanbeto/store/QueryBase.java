package com.lanbeto.store;

import com.lanbeto.platform.annotation.Managed;

/**
 * Base class of the query notifier.  Application
 * developers should not use this class directly.  Instead, they should
 * use one of the subclasses.
 */
@Managed
class QueryBase
{
    /**
     * Runtime type name of this class
     */
    private static final String _RuntimeType = "store::QueryBase";

    /**
     * Default constructor.
     */
    public QueryBase() { }

    /**
     * Install the notifier on the managed class.
     */
    final native void install();

    /**
     * Class this notifier is installed on
     */
    String m_className;

    /**
     * Name of the key the notifier is installed on
     */
    String m_keyName;
}

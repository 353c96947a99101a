package com.lanbeto.store;

import com.lanbeto.platform.annotation.Managed;

/**
 * Base class of the record notifier.  Application
 * developers should not use this class directly.  Instead, they should
 * use one of the subclasses.
 */
@Managed
class RecordBase
{
    /**
     * Runtime type name of this class
     */
    private static final String _RuntimeType = "store::RecordBase";

    /**
     * Default constructor.
     */
    public RecordBase() { }

    /**
     * Install the notifier on the managed class.
     */
    final native void install();

    /**
     * Class this notifier is installed on
     */
    String m_className;
}

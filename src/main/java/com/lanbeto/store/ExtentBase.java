package com.lanbeto.store;

import com.lanbeto.platform.annotation.Managed;

/**
 * Base class of the extent notifier.  Application
 * developers should not use this class directly.  Instead, they should
 * use one of the subclasses.
 */
@Managed
class ExtentBase
{
    /**
     * Runtime type name of this class
     */
    private static final String _RuntimeType = "store::ExtentBase";

    /**
     * Default constructor.
     */
    public ExtentBase() { }

    /**
     * Install the notifier on the managed class.
     */
    final native void install();

    /**
     * Class name this notifier is installed on
     */
    String m_className;
}

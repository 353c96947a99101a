// Stand-in for the platform runtime: the lock modes of a read.
package com.lanbeto.platform;

/**
 * Lock mode of a read; the object server hands its ordinal to the notifiers.
 */
public enum LockMode
{
    /** No lock */
    NOLOCK,
    /** Read lock */
    READLOCK,
    /** Write lock */
    WRITELOCK
}

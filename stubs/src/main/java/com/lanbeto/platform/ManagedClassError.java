// Stand-in for the platform runtime: the error thrown when a class is not a managed class.
package com.lanbeto.platform;

/**
 * Thrown when a class is not a managed class.
 */
public class ManagedClassError extends Error
{
    /**
     * Constructor
     * @param message What went wrong
     */
    public ManagedClassError(String message)
    {
        super(message);
    }
}

// Stand-in for the platform runtime: the error thrown when a key name is not on a managed class.
package com.lanbeto.platform;

/**
 * Thrown when a key name is not declared on a managed class.
 */
public class KeyUnknownKeyNameError extends Error
{
    /**
     * Constructor
     * @param message What went wrong
     */
    public KeyUnknownKeyNameError(String message)
    {
        super(message);
    }
}

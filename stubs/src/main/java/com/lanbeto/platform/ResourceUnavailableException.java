// Stand-in for the platform runtime: the exception thrown when the object server lacks a resource.
package com.lanbeto.platform;

/**
 * Thrown when the object server cannot find what it is asked for, such as a class.
 */
public class ResourceUnavailableException extends RuntimeException
{
    /**
     * Constructor
     * @param message What went wrong
     */
    public ResourceUnavailableException(String message)
    {
        super(message);
    }
}

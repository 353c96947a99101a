// Stand-in for the platform runtime: the annotation that declares a key of a managed class.
package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a key on a managed class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key
{
    /**
     * Name of the key
     * @return The name
     */
    String name();

    /**
     * Names of the fields of the key, in key order
     * @return The field names
     */
    String[] fields();
}

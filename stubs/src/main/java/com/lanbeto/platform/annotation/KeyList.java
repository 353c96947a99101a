// Stand-in for the platform runtime: the annotation that declares several keys of a managed class.
package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares several keys on a managed class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KeyList
{
    /**
     * The keys of the class
     * @return The keys
     */
    Key[] keys();
}

/*
 * Runtime-visible type annotation that carries a numeric version, 0 when not given. Because it is
 * @Inherited, subclasses of an annotated class report it as well.
 */
package com.lanmeren.ac;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
@Inherited
public @interface ACV {
    
    public long version() default 0L;

}

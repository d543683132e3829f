/*
 * A runtime class annotation naming the SQLite table; DatabaseCreator handles only classes that
 * carry it.
 */
package ro.calmevan.wistim.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}

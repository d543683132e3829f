/*
 * A runtime field annotation read by DatabaseCreator. It gives the column name, SQL type, key and
 * null rules, a default, and an optional foreign-key target, which is ignored unless that class
 * carries @Table.
 */
package ro.calmevan.wistim.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
    FieldType type() default FieldType.TEXT;
    boolean primaryKey() default false;
    boolean autoincrement() default false;
    boolean allowNull() default true;
    String defaultValue() default "";
    Class<?> referencedTable() default Object.class;
    String referencedId() default "_id";
}

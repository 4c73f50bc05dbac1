package com.pelnenix.bearing.client.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the table a model class is stored in (read by EntityMetadata.tableNameForClass).
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DatabaseTable {
    /**
     * Inherited, so a subclass without its own annotation uses its parent's table.
     */
    String tableName();
}

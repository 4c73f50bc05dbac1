package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class lives in: the app database or the selected event's database.
 * Inherited, so a model without its own annotation takes the one of SyncObject (EVENT).
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {
    /**
     * Required, with no default. Runtime retention lets it be read by reflection.
     */
    DBContextType value();

    enum DBContextType {
        APP,
        EVENT
    }
}

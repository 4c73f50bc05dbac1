package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A model whose fields are described by name and type: the columns of its table and the keys of its JSON.
 */
public interface IJSONSerializable {
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();

    Set<String> propertyNames();

    Class<?> propertyType(String propertyName);
}

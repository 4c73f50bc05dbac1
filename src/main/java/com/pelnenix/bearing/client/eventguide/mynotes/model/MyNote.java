package com.pelnenix.bearing.client.eventguide.mynotes.model;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * A note of the user as the notes list shows it: the note and the name of the entity it is about.
 */
public class MyNote {
    private final CompassItem compassItem;
    private final String name;

    public MyNote(CompassItem compassItem, String name) {
        this.compassItem = compassItem;
        this.name = name;
    }

    public CompassItem getCompassItem() {
        return compassItem;
    }

    public String getName() {
        return name;
    }
}

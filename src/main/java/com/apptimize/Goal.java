/*
 * Leaf of the visited tree carrying an event name; it has no children and is handed to the visitor
 * as is.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/** A goal of a variant: the name of an event whose counts the variant is measured by. */
final class Goal implements Visitable {
    private final String name;

    Goal(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The visitor's result is returned unchanged.
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }
}

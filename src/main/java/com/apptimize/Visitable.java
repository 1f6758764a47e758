package com.apptimize;

import java.util.List;

/** A node of the metadata tree: hands itself to a visitor and names its child nodes. */
interface Visitable {
    boolean accept(Visitor visitor);

    List<Visitable> getChildren();
}

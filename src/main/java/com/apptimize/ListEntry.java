/*
 * Wraps one group of update bundles in a Content holder. The holder's list is an unmodifiable view
 * of the caller's list, so later changes the caller makes still show through.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/** One group of bundles in a list configuration entry. */
final class ListEntry {
    /** The bundles of the group. */
    static final class Content {
        final List<UpdateBundle> bundles;

        Content(List<UpdateBundle> bundles) {
            this.bundles = Collections.unmodifiableList(bundles);
        }
    }

    final Content content;

    ListEntry(List<UpdateBundle> bundles) {
        this.content = new Content(bundles);
    }
}

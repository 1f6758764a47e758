/*
 * A SnapshotVisitor built with a null first argument and the given collector.
 */
package com.apptimize;

/** Walks the metadata tree handing the nodes that pass its filters to a KeyCollector. */
final class KeyCollectingVisitor extends SnapshotVisitor {
    KeyCollectingVisitor(KeyCollector collector) {
        super(null, collector);
    }
}

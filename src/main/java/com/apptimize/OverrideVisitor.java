/*
 * Subclass that only fixes the SnapshotVisitor constructor arguments: null first, the given
 * collector second.
 */
package com.apptimize;

/** Walks the metadata tree handing the nodes that pass its filters to an OverrideCollector. */
final class OverrideVisitor extends SnapshotVisitor {
    OverrideVisitor(OverrideCollector collector) {
        super(null, collector);
    }
}

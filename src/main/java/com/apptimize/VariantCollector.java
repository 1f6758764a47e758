/*
 * Visitor that appends every Experiment and Experiment2 it visits to the given list and returns
 * true, so visiting continues.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllVisitor {
    final Experiment metaData;
    final List variants;

    VariantCollector(Experiment metaData, List variants) {
        this.metaData = metaData;
        this.variants = variants;
    }

    @Override
    public boolean accept(Experiment2 var) {
        variants.add(var);
        return true;
    }

    @Override
    public boolean accept(Experiment var) {
        variants.add(var);
        return true;
    }
}

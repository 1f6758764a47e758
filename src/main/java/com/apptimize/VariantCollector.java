package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllVisitor {
    final MetaData metaData;
    final List variants;

    VariantCollector(MetaData metaData, List variants) {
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

package com.apptimize;

/** Visits the nodes of the metadata tree; each method returns true to go on. */
interface Visitor {
    boolean accept(Experiment experiment);

    boolean accept(Variant variant);

    boolean accept(Experiment2 experiment);

    boolean accept(Debug value);

    boolean accept(Goal goal);

    boolean accept(Segment segment);

    boolean accept(StateSnapshot snapshot);

    boolean accept(EventTrigger trigger);
}

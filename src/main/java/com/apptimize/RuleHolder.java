package com.apptimize;

import java.util.List;

/** A metadata node that carries targeting conditions and override conditions. */
interface RuleHolder {
    /** @return the conditions that must all hold for the node to apply */
    List<Condition> getFilters();

    /** @return the conditions under which the node's values override others locally (none: never) */
    List<Condition> getOverrides();
}

package com.apptimize;

// Maps each Kind constant's ordinal to its switch case number.
class KindOrdinalMap {
    static final int[] ordinals = new int[Kind.values().length];

    static {
        try {
            ordinals[Kind.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Kind.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Kind.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}

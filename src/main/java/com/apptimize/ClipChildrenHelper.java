/*
 * Reports whether a ViewGroup clips its children, via getClipChildren.
 */
package com.apptimize;

import android.view.ViewGroup;

class ClipChildrenHelper {

    public static boolean isClipChildren(ViewGroup group) {
        return group.getClipChildren();
    }
}

/*
 * Plain mutable holder with package-visible fields and no logic; whoever makes a snapshot fills in
 * data, bounds, scale and fullImage.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG screenshot made by the ViewSnapshotter: the image bytes, the part of the scaled screen it shows,
 * the scale applied and whether it is the whole screen.
 */
final class Snapshot {
    static int flag = 0;

    ByteArrayOutputStream data;
    Rect bounds;
    double scale;
    boolean fullImage;
}

/*
 * Scans every pixel of a bitmap once to find the smallest rectangle that covers all pixels
 * differing from the top-left one.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Finds the part of a screenshot that holds content: the bounds of the pixels that differ from the
 * background colour (the top-left pixel).
 */
final class CropDetector {
    /**
     * @return the bounds (right and bottom exclusive), or null when the bitmap is all background
     */
    Rect findBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // An empty bitmap has no pixel to take the background from, so the method returns null
        // before it reads pixels[0].
        if (width == 0 || height == 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        // The bounds start inverted (left=width, right=-1), so the first differing pixel sets all
        // four.
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != background) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // right is still -1 only when no pixel differed from the background.
        if (right < 0) {
            return null;
        }
        // Example: a single differing pixel at (3,5) gives Rect(3,5,4,6), because right and bottom
        // are exclusive.
        return new Rect(left, top, right + 1, bottom + 1);
    }
}

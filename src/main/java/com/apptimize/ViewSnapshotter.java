/*
 * Draws views onto a canvas from their drawing caches, and turns bitmaps into JPEG snapshots
 * scaled so the longer side becomes 700 pixels. capture encodes the whole scaled image at quality
 * 30 or 80. captureCropped asks a CropDetector for bounds inside the scaled image and encodes only
 * that region at quality 80. Each Snapshot records the JPEG stream, the bounds in scaled
 * coordinates, the scale used, and whether it is the full image.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class ViewSnapshotter
{
    private Reporter reporter;
    private CropDetector cropper;
    /**
     * Message carried by the SnapshotException thrown when a view yields no drawing cache.
     */
    private static final String errorMessage;
    
    public ViewSnapshotter(final Reporter reporter) {
        this.reporter = reporter;
        this.cropper = new CropDetector();
    }
    
    public void drawView(final Canvas canvas, final View view) {
        try {
            this.reporter.checkState();
            if (ViewGeometry.isSkipped(view)) {
                return;
            }
            // The drawing cache is enabled only for this call. The finally block turns it off
            // again even when drawing fails.
            view.setDrawingCacheEnabled(true);
            try {
                final Bitmap drawingCache = view.getDrawingCache(true);
                // Like every other failure in this method, a missing cache leaves through
                // sneakyThrow unchanged.
                if (drawingCache == null) {
                    throw new SnapshotException(ViewSnapshotter.errorMessage);
                }
                final Point position = ViewGeometry.getPosition(view);
                canvas.drawBitmap(drawingCache, (float)position.x, (float)position.y, new Paint());
            }
            finally {
                view.setDrawingCacheEnabled(false);
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    private double scaleFactor(final Bitmap bitmap) {
        // Smaller images are enlarged as well. For example, 1400x1000 gives 700/1400 = 0.5, while
        // 350x200 gives 2.0.
        return 700.0 / Math.max(bitmap.getWidth(), bitmap.getHeight());
    }
    
    private Bitmap scaleBitmap(final Bitmap bitmap, final double scale) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 1366x768 with
        // scale 700/1366 gives a width of 700 and a height of 393.56 + 0.5, which truncates to
        // 394.
        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale + 0.5), (int)(bitmap.getHeight() * scale + 0.5), true);
    }
    
    private Snapshot buildResult(final Bitmap bitmap, final double scale, final Rect rect, final boolean fullImage, final int quality) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The in-memory stream itself is stored in the snapshot, not a copied byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        final Snapshot snapshot = new Snapshot();
        snapshot.data = byteArrayOutputStream;
        snapshot.bounds = rect;
        snapshot.scale = scale;
        snapshot.fullImage = fullImage;
        return snapshot;
    }
    
    public Snapshot capture(final Bitmap bitmap, final boolean lowQuality) {
        final int flag = Snapshot.flag;
        final double scaleFactor = this.scaleFactor(bitmap);
        int quality;
        if (lowQuality) {
            quality = 30;
        }
        else {
            quality = 80;
        }
        final Bitmap scaleBitmap = this.scaleBitmap(bitmap, scaleFactor);
        // The bounds cover the whole scaled bitmap, for example (0, 0, 700, 394) for the 1366x768
        // case.
        final Snapshot buildResult = this.buildResult(scaleBitmap, scaleFactor, new Rect(0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight()), true, quality);
        // When Snapshot.flag is nonzero, each call flips ApptimizeLogger.traceEnabled after the
        // result is built.
        if (flag != 0) {
            ApptimizeLogger.traceEnabled = (!ApptimizeLogger.traceEnabled);
        }
        return buildResult;
    }
    
    public Snapshot captureCropped(final Bitmap bitmap) {
        final double scaleFactor = this.scaleFactor(bitmap);
        final Bitmap scaleBitmap = this.scaleBitmap(bitmap, scaleFactor);
        // The bounds are in scaled-bitmap coordinates, so dividing them by the stored scale gives
        // source pixels.
        final Rect bounds = this.cropper.findBounds(scaleBitmap);
        if (bounds != null) {
            return this.buildResult(this.cropBitmap(scaleBitmap, bounds), scaleFactor, bounds, false, 80);
        }
        // Returns null when the detector finds no region, rather than falling back to the full
        // image.
        return null;
    }
    
    private Bitmap cropBitmap(final Bitmap bitmap, final Rect rect) {
        // Converts the right and bottom edges into a width and height. For example, Rect(10, 20,
        // 110, 70) crops a 100x50 region starting at (10, 20).
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    // Decodes the obfuscated error message.
    static {
        final char[] charArray = "".toCharArray();
        for (int n = 0; n < charArray.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0: {
                    mask = 94;
                    break;
                }
                case 1: {
                    mask = 122;
                    break;
                }
                case 2: {
                    mask = 67;
                    break;
                }
                case 3: {
                    mask = 3;
                    break;
                }
                default: {
                    mask = 68;
                    break;
                }
            }
            charArray[n] = (char)(charArray[n] ^ mask);
        }
        errorMessage = new String(charArray).intern();
    }
}

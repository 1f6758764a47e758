package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions of views in their root view, and the root view of an activity.
 */
final class ViewGeometry {
    static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Where the view's parent places the view's (left, top) in root coordinates. */
    static Point getOffset(View view) {
        int x = 0;
        int y = 0;
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            final View ancestor = (View) parent;
            x += ancestor.getLeft() - ancestor.getScrollX();
            y += ancestor.getTop() - ancestor.getScrollY();
            parent = ancestor.getParent();
        }
        return new Point(x, y);
    }

    /** The view's top-left corner in root coordinates. */
    static Point getPosition(View view) {
        final Point offset = getOffset(view);
        return new Point(view.getLeft() + offset.x, view.getTop() + offset.y);
    }

    /** Whether the view is left out of snapshots: not visible or of no size. */
    static boolean isSkipped(View view) {
        return view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0;
    }

    /** The view's visibility and alpha. */
    static JSONObject getDetails(View view) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("visibility", view.getVisibility());
        result.put("alpha", (double) view.getAlpha());
        result.put("shown", view.isShown());
        return result;
    }
}

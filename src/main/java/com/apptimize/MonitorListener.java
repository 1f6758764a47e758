/*
 * Two callbacks per page: one that receives the page's view, and one that receives only the page.
 */
package com.apptimize;

import android.view.View;

/**
 * Told by the page controller when a page's view appears and when the page goes.
 */
interface MonitorListener {
    void onDispatchView(ViewHandle page, View view);

    void onDispatch(ViewHandle page);
}

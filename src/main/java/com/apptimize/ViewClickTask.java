package com.apptimize;

/** Records the path records of a clicked view in the event log. */
final class ViewClickTask implements Runnable {
    private final ViewClickHandler handler;
    private final ViewNode node;

    ViewClickTask(ViewClickHandler handler, ViewNode node) {
        this.handler = handler;
        this.node = node;
    }

    @Override
    public void run() {
        handler.tracker.connection.recordEvents(((ViewSource) node).getHierarchy());
    }
}

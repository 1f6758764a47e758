/*
 * Listener that answers a session request by calling start on the most recently registered
 * start/stop listener. For each tracked event, it fetches the timer for the event's category from
 * its event source and calls handle on it. Its other lifecycle hooks do nothing.
 */
package com.apptimize;

class SessionListener extends BaseListener
{
    private EventSource source;
    private StartStopListener subscription;
    
    public SessionListener(final EventSource source) {
        this.subscription = null;
        this.source = source;
    }
    
    @Override
    public void connect() {
    }
    
    @Override
    public void trackEvent(final String category, final String action, final long time, final Object[] arguments) {
        this.source.getTimer(category).handle();
    }
    
    @Override
    public void trackEventUnsafe(final String category, final String action, final long time, final Object[] arguments) {
    }
    
    @Override
    public void setListener(final StartStopListener subscription) {
        // A later call replaces the earlier listener. Passing null makes requestSession do
        // nothing.
        this.subscription = subscription;
    }
    
    @Override
    public void requestSession() {
        // With no listener registered, the request is silently dropped.
        if (this.subscription != null) {
            this.subscription.start();
        }
    }
    
    @Override
    public void sendStop() {
    }
    
    @Override
    public void requestShutdown() {
    }
}

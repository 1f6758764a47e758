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
    public void onStart() {
    }
    
    @Override
    public void onEvent(final String s, final String s2, final long n, final Object[] array) {
        this.source.lookup(s).getHandler().handle();
    }
    
    @Override
    public void onEventEnd(final String s, final String s2, final long n, final Object[] array) {
    }
    
    @Override
    public void setSubscription(final StartStopListener subscription) {
        this.subscription = subscription;
    }
    
    @Override
    public void onStop() {
        if (this.subscription != null) {
            this.subscription.start();
        }
    }
    
    @Override
    public void onPause() {
    }
    
    @Override
    public void onResume() {
    }
}

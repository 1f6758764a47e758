package com.apptimize;

public class ImmediateExecutor implements BitmapSink {
    @Override
    public void executeNow(Sender caller, Runnable r) {
        r.run();
    }

    @Override
    public void executeLater(Sender caller, Runnable r) {
        r.run();
    }
}

package com.apptimize;

public class ImmediateExecutor implements BitmapSink {
    @Override
    public void prepareNow(Experiment caller, Runnable r) {
        r.run();
    }

    @Override
    public void prepare(Experiment caller, Runnable r) {
        r.run();
    }
}

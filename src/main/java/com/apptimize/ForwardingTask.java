/*
 * Defers a task: running it hands the wrapped runnable to the UI dispatcher's execute instead of
 * running it on the current thread.
 */
package com.apptimize;

class ForwardingTask implements Runnable
{
    final Runnable task;
    final UiDispatcher dispatcher;

    ForwardingTask(final UiDispatcher dispatcher, final Runnable task)
    {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run()
    {
        this.dispatcher.execute(this.task);
    }
}

/*
 * Supplies an evaluation context by delegating each request to the Connection's buildContext.
 */
package com.apptimize;

public class StateProvider
implements ContextProvider {
    final Connection connection;

    @Override
    public EvalContext getContext() {
        return this.connection.buildContext();
    }

    public StateProvider(Connection connection) {
        this.connection = connection;
    }
}

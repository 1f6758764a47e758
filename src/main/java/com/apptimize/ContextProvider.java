/*
 * Supplies the EvalContext that callers evaluate against through a single getter.
 */
package com.apptimize;

public interface ContextProvider {
  EvalContext getContext();
}

/*
 * Base for value sources: resolve reads a value from an EvalContext, writeTo serializes the source
 * into JSON, logMissing reports a missing value, and matches returns false unless overridden.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Provider {
  public abstract void writeTo(JSONObject obj) throws JSONException;
  public abstract Object resolve(EvalContext context);
  public boolean matches(EvalContext context) { return false; }
  public abstract void logMissing();
}

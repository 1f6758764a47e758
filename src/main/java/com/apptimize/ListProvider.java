/*
 * A Provider that resolves to the entry stored under one key in the context's value map. It writes
 * that key into a JSON object under a fixed field name and logs the key when its value is missing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ListProvider extends Provider {
  private static final String[] STRINGS = {decode(""), decode(""), decode("")};

  private String key;

  public ListProvider(String key) {
    this.key = key;
  }

  @Override
  public Object resolve(EvalContext context) {
    return context.getValues().get(key);
  }

  @Override
  public void writeTo(JSONObject obj) throws JSONException {
    obj.put(STRINGS[2], key);
  }

  @Override
  public void logMissing() {
    ApptimizeLogger.verboseTagged(Condition.logTag, STRINGS[0] + key + STRINGS[1]);
  }

  // Decodes an obfuscated string literal.
  private static String decode(String encoded) {
    // Each character is XORed with one of five masks chosen by its position modulo 5, so running
    // the same routine twice gives back the input; the result is interned.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 29;
          break;
        case 1:
          mask = 56;
          break;
        case 2:
          mask = 96;
          break;
        case 3:
          mask = 72;
          break;
        default:
          mask = 69;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }
}

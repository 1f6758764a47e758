/*
 * Holds an unmodifiable string-keyed map of event values, built either from a JSON object or from
 * a map, and compares records by that map's contents. countMatches checks this record's entries
 * against another record, falling back to a MatchContext for keys the other record lacks. It
 * returns either the number of matching keys or -1 at the first mismatch. Static helpers turn
 * lists of records into JSON arrays and back.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord implements Serializable {
  private final Map<String, Object> values;

  /**
   * Each value is converted with JsonUtil.toJavaObject and the whole map goes through
   * Descriptors.normalize before it is frozen; the Map constructor below does neither step, so the
   * two constructors can store the same input in different forms.
   */
  public EventRecord(JSONObject data) throws JSONException {
    super();
    Map<String, Object> map = new HashMap<String, Object>();
    @SuppressWarnings("unchecked")
    final Iterator<String> keys = data.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // Null keys are skipped, so they never reach the map.
      if (key != null) {
        map.put(key, JsonUtil.toJavaObject(data.get(key)));
      }
    }

    Descriptors.normalize(map);
    values = Collections.unmodifiableMap(map);
  }

  public EventRecord(Map<String, ?> data) {
    values = Collections.unmodifiableMap(new HashMap<String, Object>(data));
  }

  public JSONObject toJson() {
    return new JSONObject(values);
  }

  /**
   * Every key of this record must match, either against the other record or against the context.
   * For example, with keys x and y, if x matches and y differs the result is -1, and if both match
   * it is 2. An empty record returns 0, and keys present only in the other record are never
   * checked.
   */
  public int countMatches(EventRecord that, MatchContext ctx) {
    int matches = 0;
    for (String key : values.keySet()) {
      // Keys missing from the other record are looked up in the context.
      final Object a;
      final Object b;
      if (that.values.containsKey(key)) {
        a = that.values.get(key);
        b = values.get(key);
      } else {
        a = ctx.lookup(key);
        b = values.get(key);
      }
      if (MetadataComparer.deepEquals(b, a)) {
        matches++;
      } else {
        return -1;
      }
    }
    return matches;
  }

  @Override public boolean equals(Object o) {

    if (!(o instanceof EventRecord)) {
      return false;
    }

    EventRecord other = (EventRecord) o;
    // Equality and the hash both come from the map's contents alone, so two records with equal
    // maps are interchangeable as set members or map keys.
    return values.equals(other.values);
  }

  @Override public int hashCode() {
    return values.hashCode();
  }

  static public List<EventRecord> fromJsonArray(JSONArray array) throws JSONException {
    List<EventRecord> list = new ArrayList<EventRecord>();
    for (int ii=0; ii<array.length(); ii++) {
      list.add(new EventRecord(array.getJSONObject(ii)));
    }
    return list;
  }

  static public JSONArray toJsonArray(List<EventRecord> records) {
    JSONArray array = new JSONArray();
    for (EventRecord record : records) {
      array.put(record.toJson());
    }
    return array;
  }
}

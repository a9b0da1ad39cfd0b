package local.happy.guandan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to plain Java maps and lists.
 */
public final class JsonUtils {

  private JsonUtils() {
  }

  /** The JSON object as a Map, nested objects and arrays too; null when the text does not parse. */
  public static Map<String, Object> toMap(String json) {
    if (json == null) return null;
    try {
      return toMap(new JSONObject(json));
    } catch (JSONException e) {
      return null;
    }
  }

  private static Map<String, Object> toMap(JSONObject o) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
      String key = keys.next();
      m.put(key, toJava(o.opt(key)));
    }
    return m;
  }

  private static Object toJava(Object v) {
    if (v instanceof JSONObject) return toMap((JSONObject) v);
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) list.add(toJava(a.opt(i)));
      return list;
    }
    return v == JSONObject.NULL ? null : v;
  }
}

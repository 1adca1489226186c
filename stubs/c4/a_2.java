// Stand-in for the maker's framework JSON object (not served anywhere), on org.json.
package c4;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class a_2 {

    private final JSONObject json;

    public a_2(Map<?, ?> values) {
        json = new JSONObject(values);
    }

    private a_2(JSONObject json) {
        this.json = json;
    }

    public static a_2 m(String text) {
        try {
            return new a_2(new JSONObject(text));
        } catch (JSONException e) {
            return new a_2(new JSONObject());
        }
    }

    /** The values as a map; JSON null becomes null. */
    public Map<String, Object> q() {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return map;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

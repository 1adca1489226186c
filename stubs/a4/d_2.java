// Stand-in for the maker's framework API call (not served anywhere): a named call with a status, a
// message and a map of values ("request", "code", "xml", "json").
package a4;

import java.util.HashMap;
import java.util.Map;

public class d_2 {

    public enum a_2 { SUCCESS, ERROR }

    public final String name;
    public a_2 b;
    public String a;
    private final Map<String, Object> values = new HashMap<>();

    public d_2(String name) {
        this.name = name;
    }

    public void c(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T b(String key) {
        return (T) values.get(key);
    }

    public String a(String key) {
        return String.valueOf(values.get(key));
    }
}

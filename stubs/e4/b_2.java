// Stand-in for the maker's framework request parameters (not served anywhere).
package e4;

import java.util.LinkedHashMap;
import java.util.Map;

public class b_2 {

    public final Map<String, String> values = new LinkedHashMap<>();

    public b_2 b(String key, String value) {
        values.put(key, value);
        return this;
    }
}

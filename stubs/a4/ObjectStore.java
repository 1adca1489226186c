// Stand-in for the maker's framework object store (not served anywhere): objects shared by key.
package a4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStore {

    private static final ObjectStore INSTANCE = new ObjectStore();
    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    public static ObjectStore getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return objects.get(key);
    }

    public void put(String key, Object value) {
        objects.put(key, value);
    }

    public void remove(String key) {
        objects.remove(key);
    }
}

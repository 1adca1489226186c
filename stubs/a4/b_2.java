// Stand-in for the maker's framework service locator (not served anywhere): one instance per class,
// made through the registered factory.
package a4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 {

    public interface b_3 {
        <T> T createService(Class<T> serviceClass);
    }

    private static final b_2 INSTANCE = new b_2();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private b_3 factory;

    public static b_2 b() {
        return INSTANCE;
    }

    public void register(b_3 factory) {
        this.factory = factory;
        services.clear();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T d(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null && factory != null) {
            service = factory.createService(serviceClass);
            if (service != null) services.put(serviceClass, service);
        }
        return (T) service;
    }
}

// Stand-in for the maker's framework string table (not served anywhere): looks strings up by resource
// name in the app handed to it.
package a4;

import android.app.Application;

public class e_2 {

    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application a() {
        return application;
    }

    /** The string resource of that name, else the key itself. */
    public static String c(String key) {
        int id = key == null ? 0 : application.getResources().getIdentifier(key, "string", application.getPackageName());
        return id == 0 ? key : application.getString(id);
    }

    public static String d(String key, String... args) {
        return String.format(c(key), (Object[]) args);
    }
}

// Stand-in for the maker's framework network state service (not served anywhere), on the
// ConnectivityManager.
package e4;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.rxjava3.core.Observable;

public class c_2 {

    public static class State {
        private final boolean connected;

        State(boolean connected) {
            this.connected = connected;
        }

        public boolean a() {
            return connected;
        }
    }

    private final Application application;

    public c_2(Application application) {
        this.application = application;
    }

    /** The connectivity state at each subscription. */
    public Observable<State> i() {
        return Observable.fromCallable(() -> {
            ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return new State(info != null && info.isConnected());
        });
    }
}

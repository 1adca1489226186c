/*
 * Shared helpers for the Robolectric tests: a single backend server started on first use,
 * registration of the in-memory AndroidKeyStore provider, polling that idles the main looper, and
 * lookups over an activity's views. collect() flattens the view tree in pre-order, and inputs(),
 * text() and click() all search that list, so the first match in layout order wins. The dialog
 * helpers act on Robolectric's latest dialog, which is why callers check isShowing() and the
 * message before pressing a button.
 */
package com.elbetec.praxis_app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;
import patientbackend.PatientBackend;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Waits, finds views and starts the backend stand-in and the keystore stand-in, as the host would. */
public final class TestSupport {

    /**
     * Static, so every test class in the JVM shares one server.
     */
    private static PatientBackend backend;

    /**
     * Starts one server on port 8089 on the first call and returns the same one afterwards;
     * synchronized so two threads cannot start two. Nothing here stops it, so data added by one
     * test stays for the next.
     */
    public static synchronized PatientBackend backend() throws Exception {
        if (backend == null) {
            backend = new PatientBackend(8089, "praxis-app-android");
            backend.start();
        }
        return backend;
    }

    public static void installKeystore() {
        // Registers only if no provider of that name exists, so repeated calls add nothing;
        // addProvider puts it last, but lookups by the name AndroidKeyStore still reach it.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Runs the main looper until the condition holds (background Rx work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 tries with 20 ms sleeps give about ten seconds plus idling time; the condition is
        // checked right after each idle, so one that already holds returns with no sleep.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Lets the subscriptions that subscribe on a background thread reach their buttons. */
    public static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // A fixed wait for work that has no condition to poll; every call costs at least a second.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
    }

    public static String code(String mail) {
        // The \b boundaries keep the six digits from being part of a longer number: "Code 123456."
        // gives 123456, while a lone 1234567 gives no match and throws.
        Matcher m = Pattern.compile("\\b(\\d{6})\\b").matcher(mail);
        if (!m.find()) throw new AssertionError("no code in " + mail);
        return m.group(1);
    }

    /**
     * Pre-order: a parent is added before its children, and the children in index order.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static List<EditText> inputs(Activity activity) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        List<EditText> inputs = new ArrayList<>();
        for (View v : all) if (v instanceof EditText) inputs.add((EditText) v);
        return inputs;
    }

    public static TextView text(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            // Case is ignored and the first match is returned; absence throws AssertionError
            // instead of returning null.
            if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return (TextView) v;
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Taps the first view showing that text that is, or lies in, a clickable view. */
    public static void click(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().equalsIgnoreCase(text)) continue;
            // Climbs from the matching view through its parents until one has a click listener;
            // the climb ends when getParent() returns something that is not a View, and then the
            // next matching view is tried.
            for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
                if (((View) p).hasOnClickListeners()) {
                    ((View) p).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("nothing to tap shows " + text);
    }

    /** Taps that button and then the positive button of the dialog whose message starts so. */
    public static void submit(Activity activity, String button, String expectedMessage) throws InterruptedException {
        click(activity, button);
        // startsWith lets a caller pass only the fixed start of a message whose end varies.
        waitFor(() -> dialog() != null && dialog().isShowing() && dialogMessage().startsWith(expectedMessage));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    public static Dialog dialog() {
        // The most recently shown dialog, which may already be dismissed, or null if there is
        // none.
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogMessage() {
        // Needs a latest dialog with a standard message view; without one, this chain throws.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void dialogButton(int which) {
        Dialog d = dialog();
        // Handles both the AppCompat and the platform AlertDialog; any other dialog type fails the
        // cast.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        // Idles so that whatever the button's listener posted runs before the caller continues.
        ShadowLooper.idleMainLooper();
    }
}

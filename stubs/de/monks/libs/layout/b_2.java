// Stand-in for the maker's layout library helpers (not served anywhere).
package de.monks.libs.layout;

import android.content.res.Resources;

public class b_2 {

    /** Density-independent pixels to pixels. */
    public static int c(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The top padding that keeps a form's first field off the edge above it. */
    public static int topInset() {
        return c(1);
    }
}

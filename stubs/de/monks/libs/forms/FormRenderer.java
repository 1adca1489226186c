// Stand-in for the maker's forms library (not served anywhere): draws a form's fields as views.
package de.monks.libs.forms;

import android.content.Context;

import de.monks.libs.layout.t_2;

public abstract class FormRenderer {

    public abstract void setRootView(t_2 root);

    public abstract t_2 renderForm(e_2 form, Context context);

    public abstract void markErrors();

    public abstract void applyFields(boolean showErrors, boolean showValues);
}

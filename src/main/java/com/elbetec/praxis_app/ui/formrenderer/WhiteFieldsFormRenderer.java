/*
 * Renders a form as one t_2 node holding optional caption labels and white EditTexts, and keeps
 * each field and its EditText in sync in both directions: typing writes through setValue, and
 * applyFields can push values back into the inputs. renderForm must run before markErrors or
 * applyFields, since both iterate the form it stores. setRootView is optional; it is used only to
 * re-apply layout after errors are set.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import de.monks.libs.forms.FormRenderer;
import de.monks.libs.forms.a_2;
import de.monks.libs.forms.e_2;
import de.monks.libs.layout.b_2;
import de.monks.libs.layout.t_2;
import de.monks.libs.layout.w_2;

import com.facebook.yoga.YogaEdge;

/**
 * Draws each field as a white input with its caption above it (when it has one).
 */
public class WhiteFieldsFormRenderer extends FormRenderer {

    private e_2 form;
    private t_2 root;

    @Override
    public void setRootView(t_2 root) {
        this.root = root;
    }

    @Override
    public t_2 renderForm(e_2 form, Context context) {
        this.form = form;
        t_2 layout = new t_2(context);
        for (a_2 field : form.fields) {
            // A field with an empty caption gets no label above its input.
            if (!field.caption.isEmpty()) {
                w_2 caption = new w_2(context);
                caption.g(field.caption);
                caption.applyStyles("label");
                layout.appendChild(caption);
            }
            EditText input = new EditText(context);
            input.setBackgroundColor(Color.WHITE);
            input.setTextColor(Color.BLACK);
            int padding = b_2.c(12);
            input.setPadding(padding, padding, padding, padding);
            input.setHint(field.placeholder);
            input.setInputType(field.inputType);
            input.setText(field.getValue());
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit updates the field's value, so validation sees the current text
                    // without a separate read.
                    field.setValue(s.toString());
                }
            });
            // Stored on the field so that markErrors and applyFields can reach this input later.
            field.input = input;
            t_2 node = new t_2(input);
            node.setMargin(YogaEdge.BOTTOM, b_2.c(8));
            layout.appendChild(node);
        }
        return layout;
    }

    @Override
    public void markErrors() {
        for (a_2 field : form.fields) {
            // Fields without an input are skipped; setError shows the field's first error text,
            // and setError(null) clears an error already shown.
            if (field.input != null) field.input.setError(field.getFirstNiceError());
        }
        if (root != null) root.applyToChildren();
    }

    @Override
    public void applyFields(boolean showErrors, boolean showValues) {
        if (showValues) {
            for (a_2 field : form.fields) {
                // setText fires the watcher above, which writes the same value back through
                // setValue.
                if (field.input != null) field.input.setText(field.getValue());
            }
        }
        if (showErrors) markErrors();
    }
}

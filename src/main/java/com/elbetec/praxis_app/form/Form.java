package com.elbetec.praxis_app.form;

import android.content.Context;

import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.ui.formrenderer.WhiteFieldsFormRenderer;

import java.util.HashMap;

import de.monks.libs.forms.a_2;
import de.monks.libs.forms.e_2;
import de.monks.libs.layout.t_2;

/**
 * A form built in code; it draws and validates like the forms read from XML.
 */
public class Form extends e_2 {

    /** The look of the fields; "whitefields" is the one this app draws. */
    public String controlset;

    public Form addField(Field field) {
        fields.add(field);
        return this;
    }

    public t_2 createYlayouts(Context context) {
        d = new WhiteFieldsFormRenderer();
        return d.renderForm(this, context);
    }

    public void validate() {
        n();
    }

    public boolean isValid() {
        return j();
    }

    /**
     * The first failing field's error; a text stored under prefix + field name wins when a prefix is
     * given. Null when every field is valid.
     */
    public String getFirstErrorString(String prefix) {
        if (isValid()) return null;
        a_2 field = d().get(0);
        String key = prefix + field.name;
        String text = a4.e_2.c(key);
        return prefix.isEmpty() || text.equals(key) ? field.getFirstNiceError() : text;
    }

    public Field getField(String name) {
        return (Field) field(name);
    }

    public String getValue(String name) {
        return h(name);
    }

    public void setValue(String name, String value) {
        field(name).setValue(value);
    }

    public HashMap<String, String> getValues() {
        return i();
    }
}

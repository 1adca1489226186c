/*
 * Field with no presets; it only forwards name and value.
 */
package com.elbetec.praxis_app.form.field;

public class StringField extends Field {

    public StringField(String name, String value) {
        super(name, value);
    }
}

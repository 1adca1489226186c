/*
 * Field whose input type is preset to masked password text; a later setInputType call still
 * replaces it.
 */
package com.elbetec.praxis_app.form.field;

import android.text.InputType;

public class PasswordField extends Field {

    public PasswordField(String name, String value) {
        super(name, value);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}

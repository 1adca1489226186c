/*
 * Chainable setters: each one assigns the inherited caption, placeholder or input type, or appends
 * a validator, and returns this, so a field can be set up in one expression as LoginActivity does.
 */
package com.elbetec.praxis_app.form.field;

import de.monks.libs.forms.Validator;
import de.monks.libs.forms.a_2;

/**
 * A form field set up in code.
 */
public class Field extends a_2 {

    public Field(String name, String value) {
        super(name, value);
    }

    public Field setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public Field setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Field setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    public Field addValidator(Validator validator) {
        validators.add(validator);
        return this;
    }
}

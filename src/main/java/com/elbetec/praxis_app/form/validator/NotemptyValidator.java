/*
 * Rejects null, empty or whitespace-only values with the error_notempty text; every other value
 * returns null.
 */
package com.elbetec.praxis_app.form.validator;

import de.monks.libs.forms.Validator;

public class NotemptyValidator implements Validator {

    @Override
    public String validate(String value) {
        return value == null || value.trim().isEmpty() ? a4.e_2.c("error_notempty") : null;
    }
}

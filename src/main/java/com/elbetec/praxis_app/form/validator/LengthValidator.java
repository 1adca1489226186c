/*
 * Accepts lengths from min to max inclusive, counting null as length 0, otherwise returns
 * e_2.d("error_length", min, max); with min 8 and max 64, "abc" fails.
 */
package com.elbetec.praxis_app.form.validator;

import de.monks.libs.forms.Validator;

public class LengthValidator implements Validator {

    private final int min;
    private final int max;

    public LengthValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String validate(String value) {
        int length = value == null ? 0 : value.length();
        return length < min || length > max
                ? a4.e_2.d("error_length", String.valueOf(min), String.valueOf(max)) : null;
    }
}

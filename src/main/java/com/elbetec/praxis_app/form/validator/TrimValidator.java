package com.elbetec.praxis_app.form.validator;

import de.monks.libs.forms.Validator;

/** Refuses spaces at the start or the end. */
public class TrimValidator implements Validator {

    @Override
    public String validate(String value) {
        return value != null && !value.equals(value.trim()) ? a4.e_2.c("error_trim") : null;
    }
}

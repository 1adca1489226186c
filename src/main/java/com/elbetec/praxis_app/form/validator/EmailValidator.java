package com.elbetec.praxis_app.form.validator;

import de.monks.libs.forms.Validator;

public class EmailValidator implements Validator {

    @Override
    public String validate(String value) {
        return value != null && value.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : a4.e_2.c("error_email");
    }
}

// Stand-in for the maker's forms library (not served anywhere): one form field with its value,
// validators and errors; the input view, once drawn, shows the value.
package de.monks.libs.forms;

import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    public final String name;
    public String caption = "";
    public String placeholder = "";
    public int inputType = InputType.TYPE_CLASS_TEXT;
    public final List<Validator> validators = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public EditText input;
    private String value;

    public a_2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
        if (input != null && !input.getText().toString().equals(this.value)) {
            input.setText(this.value);
        }
    }

    public void validate() {
        errors.clear();
        for (Validator validator : validators) {
            String error = validator.validate(getValue());
            if (error != null) errors.add(error);
        }
    }

    public String getFirstNiceError() {
        return errors.isEmpty() ? null : errors.get(0);
    }
}

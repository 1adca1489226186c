package com.elbetec.praxis_app.form.field;

import com.google.gson.Gson;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A field choosing from a list; a multiple one holds a set of strings, kept as their JSON array.
 */
public class ListField extends Field {

    public boolean isMultiple;

    public ListField(String name, String value, boolean isMultiple) {
        super(name, value);
        this.isMultiple = isMultiple;
    }

    public void setValues(Set<String> values) {
        setValue(new Gson().toJson(new LinkedHashSet<>(values)));
    }
}

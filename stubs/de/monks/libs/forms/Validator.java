// Stand-in for the maker's forms library (not served anywhere): a check of one field's value.
package de.monks.libs.forms;

public interface Validator {

    /** The error text for this value, or null when it passes. */
    String validate(String value);
}

/*
 * Robolectric unit tests for the form layer: the error text of each validator, how a Form picks
 * its first error and applies a key prefix to it, and how a multiple ListField serialises a set of
 * values. Validators return null for valid input, so each assertNull marks a passing case.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.PasswordField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import a4.e_2;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

    @Test
    public void eachValidatorGivesItsOwnText() {
        assertEquals(e_2.c("error_notempty"), new NotemptyValidator().validate(" "));
        assertEquals(e_2.c("error_email"), new EmailValidator().validate("anna@example"));
        assertNull(new EmailValidator().validate("anna@example.org"));
        assertEquals(e_2.c("error_trim"), new TrimValidator().validate("geheim "));
        assertNull(new TrimValidator().validate("geheim"));
        // With bounds 6 and 8, inputs of 5 and 9 characters fail, 6 characters pass, and both
        // bounds reach error_length as text arguments.
        assertEquals(e_2.d("error_length", "6", "8"), new LengthValidator(6, 8).validate("12345"));
        assertEquals(e_2.d("error_length", "6", "8"), new LengthValidator(6, 8).validate("123456789"));
        assertNull(new LengthValidator(6, 8).validate("123456"));
    }

    @Test
    public void firstErrorComesFromTheFirstFailingFieldAndAPrefixedTextWins() {
        Form form = new Form()
                .addField(new StringField("email", "anna@example.org").addValidator(new EmailValidator()))
                .addField(new PasswordField("current_password", "").addValidator(new NotemptyValidator()));
        form.validate();
        assertFalse(form.isValid());
        // Only the password is empty and the email passes, so the first error is the notempty
        // text.
        assertEquals(e_2.c("error_notempty"), form.getFirstErrorString(""));
        // With prefix changeEmail_, the text keyed by the prefix plus the field name
        // current_password replaces the validator's text.
        assertEquals(e_2.c("changeEmail_current_password"), form.getFirstErrorString("changeEmail_"));
        // The prefix other_ falls back to the validator's own text.
        assertEquals(e_2.c("error_notempty"), form.getFirstErrorString("other_"));

        form.setValue("current_password", "geheim");
        form.validate();
        assertTrue(form.isValid());
        assertNull(form.getFirstErrorString(""));
        assertEquals("geheim", form.getValues().get("current_password"));
    }

    @Test
    public void multipleListFieldTakesASetOfStrings() {
        ListField field = new ListField("topics", "", true);
        field.setValues(new HashSet<>(Arrays.asList("laerm")));
        // A set holding one value serialises as a JSON array string.
        assertEquals("[\"laerm\"]", field.getValue());
    }
}

// Stand-in for the maker's forms library (not served anywhere): a form of fields, built from XML
// (<form><field name type caption placeholder><validator class/></field></form>) or in code.
package de.monks.libs.forms;

import android.text.InputType;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class e_2 {

    public final List<a_2> fields = new ArrayList<>();
    public FormRenderer d;

    public e_2() {
    }

    public e_2(String xml) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("field");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                a_2 field = new a_2(element.getAttribute("name"), "");
                field.caption = element.getAttribute("caption");
                field.placeholder = element.getAttribute("placeholder");
                String type = element.getAttribute("type");
                if (type.equals("email")) {
                    field.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                } else if (type.equals("password")) {
                    field.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                NodeList validators = element.getElementsByTagName("validator");
                for (int j = 0; j < validators.getLength(); j++) {
                    String className = ((Element) validators.item(j)).getAttribute("class");
                    field.validators.add((Validator) Class.forName(className).getDeclaredConstructor().newInstance());
                }
                fields.add(field);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid form", e);
        }
    }

    public a_2 field(String name) {
        for (a_2 field : fields) {
            if (field.name.equals(name)) return field;
        }
        return null;
    }

    /** Validates every field. */
    public void n() {
        for (a_2 field : fields) field.validate();
    }

    public boolean j() {
        return d().isEmpty();
    }

    /** The fields with errors, in form order. */
    public List<a_2> d() {
        List<a_2> invalid = new ArrayList<>();
        for (a_2 field : fields) {
            if (!field.errors.isEmpty()) invalid.add(field);
        }
        return invalid;
    }

    public String h(String name) {
        return field(name).getValue();
    }

    public void m(Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            a_2 field = field(entry.getKey());
            if (field != null) field.setValue(String.valueOf(entry.getValue()));
        }
    }

    public HashMap<String, String> i() {
        HashMap<String, String> values = new HashMap<>();
        for (a_2 field : fields) values.put(field.name, field.getValue());
        return values;
    }
}

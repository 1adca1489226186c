// Stand-in for the maker's framework XML result (not served anywhere): the text of the root element.
package g4;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class a_2 {

    public String c;

    public a_2(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            c = doc.getDocumentElement().getTextContent().trim();
        } catch (Exception e) {
            c = null;
        }
    }
}

/* Stand-in for the WeChat Work SDK (outside code): reads the callback XML. */
package cn.mirevo.wework.sdk.crypt;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParse {

    /** The first-level elements of the document, by name, with their text. */
    public static Map<String, String> xmlToMap(String xml) throws AesException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            Map<String, String> map = new LinkedHashMap<>();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    map.put(node.getNodeName(), node.getTextContent());
                }
            }
            return map;
        } catch (Exception e) {
            throw new AesException(AesException.PARSE_XML_ERROR);
        }
    }

    /** The Encrypt element of an encrypted envelope. */
    static String extractEncrypt(String xml) throws AesException {
        return xmlToMap(xml).get("Encrypt");
    }

    static String generate(String encrypt, String signature, String timestamp, String nonce) {
        return "<xml>\n<Encrypt><![CDATA[" + encrypt + "]]></Encrypt>\n"
                + "<MsgSignature><![CDATA[" + signature + "]]></MsgSignature>\n"
                + "<TimeStamp>" + timestamp + "</TimeStamp>\n"
                + "<Nonce><![CDATA[" + nonce + "]]></Nonce>\n</xml>";
    }
}

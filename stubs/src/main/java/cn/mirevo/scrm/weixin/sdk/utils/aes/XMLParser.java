/* Stand-in for the WeChat official-account SDK (outside code): reads the callback XML. */
package cn.mirevo.scrm.weixin.sdk.utils.aes;

import cn.mirevo.wework.sdk.crypt.AesException;
import cn.mirevo.wework.sdk.crypt.XMLParse;
import java.util.Map;

public class XMLParser {

    public static Map<String, String> xmlToMap(String xml) throws AesException {
        return XMLParse.xmlToMap(xml);
    }
}

/* Stand-in for the official-account SDK (outside code): a business event key, packed as "type:id" into a menu or QR scene key. */
package cn.mirevo.scrm.weixin.activity.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventKeyDto {
    private static final String QR_PREFIX = "qrscene_";

    private String type;
    private String id;

    public String pack() {
        return type + ":" + id;
    }

    /** The dto packed in the key (a QR scene prefix is skipped), or null when the key holds none. */
    public static EventKeyDto unpack(String eventKey) {
        if (eventKey == null) {
            return null;
        }
        String key = eventKey.startsWith(QR_PREFIX) ? eventKey.substring(QR_PREFIX.length()) : eventKey;
        int i = key.indexOf(':');
        if (i <= 0) {
            return null;
        }
        return new EventKeyDto(key.substring(0, i), key.substring(i + 1));
    }
}

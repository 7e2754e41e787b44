/* Stand-in for the WeChat Work SDK (outside code): the "contact me" client, calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;
import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.IOException;
import org.springframework.stereotype.Component;

@Component
public class ContactWayClient extends WeworkApiSupport {

    /** Adds a contact way; the answer carries its config_id and, for scene 2, its QR code URL. */
    public ConfigIdResp create(String corpId, ContactWay contactWay) {
        JsonNode node = postForCorp("/cgi-bin/externalcontact/add_contact_way", corpId, contactWay, JsonNode.class);
        try {
            return JacksonUtils.getInstance().treeToValue(node, ConfigIdResp.class);
        } catch (IOException e) {
            throw new WeworkException(-1, "bad answer from add_contact_way: " + node);
        }
    }

    /** Changes the members / skip_verify / state of the contact way with contactWay.configId; its QR code stays. */
    public void update(String corpId, ContactWay contactWay) {
        postForCorp("/cgi-bin/externalcontact/update_contact_way", corpId, contactWay, JsonNode.class);
    }

    /** Deletes the contact way with this config_id (its QR code stops working). */
    public void delete(String corpId, String configId) {
        ContactWay body = new ContactWay();
        body.setConfigId(configId);
        postForCorp("/cgi-bin/externalcontact/del_contact_way", corpId, body, JsonNode.class);
    }
}

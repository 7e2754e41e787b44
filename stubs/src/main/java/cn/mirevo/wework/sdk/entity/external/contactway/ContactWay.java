/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's add_contact_way and update_contact_way (a "contact me" way and its QR code). */
package cn.mirevo.wework.sdk.entity.external.contactway;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class ContactWay {
    /** 1 single member, 2 several members */
    private Integer type;
    /** 1 mini-program button, 2 QR code */
    private Integer scene;
    private String state;
    @JsonProperty("user")
    private List<String> userIds;
    @JsonProperty("skip_verify")
    private Boolean skipVerify;
    /** true: a temporary session way */
    @JsonProperty("is_temp")
    private Boolean isTemp;
    /** set for update_contact_way */
    @JsonProperty("config_id")
    private String configId;
}

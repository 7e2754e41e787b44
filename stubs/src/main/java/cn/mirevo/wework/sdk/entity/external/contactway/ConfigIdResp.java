/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's add_contact_way. */
package cn.mirevo.wework.sdk.entity.external.contactway;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ConfigIdResp {
    @JsonProperty("config_id")
    private String configId;
    @JsonProperty("qr_code")
    private String qrCode;
}

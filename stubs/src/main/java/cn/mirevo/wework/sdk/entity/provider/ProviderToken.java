/* Stand-in for the WeChat Work SDK (outside code): the answer of get_provider_token. */
package cn.mirevo.wework.sdk.entity.provider;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ProviderToken {
    @JsonProperty("provider_access_token")
    private String providerAccessToken;
    /** Seconds. */
    @JsonProperty("expires_in")
    private Long expires;
}

/*
 * Holds the connection and credential settings of one call account as a Jackson-bound bean, with
 * Lombok generating accessors, equals, hashCode, toString and both constructors. Each annotated
 * field is written under its snake_case JSON name and also read from its camelCase alias.
 */
package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallAccountConfig {
    /**
     * Output uses "call_line"; input accepts "call_line" or "callLine", a pattern the annotated
     * fields below repeat.
     */
    @JsonProperty("call_line")
    @JsonAlias({"callLine"})
    private String callLine;
    @JsonProperty("account_name")
    @JsonAlias({"accountName"})
    private String accountName;
    /**
     * Unannotated fields such as password, pbx and host bind under their Java names.
     */
    private String password;
    @JsonProperty("account_id")
    @JsonAlias({"accountId"})
    private String accountId;
    private String pbx;
    @JsonProperty("proxy_url")
    @JsonAlias({"proxyUrl"})
    private String proxyUrl;
    /**
     * The JSON name is all lowercase, so only "secretkey" or "secretKey" bind here.
     */
    @JsonProperty("secretkey")
    @JsonAlias({"secretKey"})
    private String secretKey;
    private String host;
    @JsonProperty("service_no")
    @JsonAlias({"serviceNo"})
    private String serviceNo;
    @JsonProperty("service_no_voice")
    @JsonAlias({"serviceNoVoice"})
    private String serviceNoVoice;
    private String url;
    private String account;
    private String pass;
    /**
     * Stays empty when JSON omits it, since Jackson starts from the no-args constructor; an
     * explicit null still overwrites it.
     */
    private String defaultExtenType = "";

    @JsonProperty("app_id")
    @JsonAlias({"appId"})
    private String appId;
    @JsonProperty("app_token")
    @JsonAlias({"appToken"})
    private String appToken;
    @JsonProperty("app_name")
    @JsonAlias({"appName"})
    private String appName;
    @JsonProperty("account_sid")
    @JsonAlias({"accountSid"})
    private String accountSid;
    @JsonProperty("account_token")
    @JsonAlias({"accountToken"})
    private String accountToken;
    @JsonProperty("rest_url")
    @JsonAlias({"restUrl"})
    private String restUrl;
}

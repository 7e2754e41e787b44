/*
 * Holds the settings of one call-line account as plain strings, for Jackson to read from and write
 * to JSON. Each annotated field is written under its snake_case name and read from either that
 * name or its camelCase alias, while unannotated fields use the field name both ways. Lombok
 * generates the accessors, equality over all fields, toString and the constructors.
 */
package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * The all-arguments constructor takes the fields in declaration order, so moving or adding a field
 * changes its signature for every caller.
 */
@FieldDefaults(level= AccessLevel.PRIVATE)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class AccountInfoZtth {
    @JsonProperty("call_line")
    @JsonAlias("callLine")
    private String callLine;

    @JsonProperty("account_name")
    @JsonAlias("accountName")
    private String accountName;

    /**
     * With no annotation, JSON uses the key "password" in both directions.
     */
    private String password;

    @JsonProperty("account_id")
    @JsonAlias("accountId")
    private String accountId;

    private String pbx;


    @JsonProperty("proxy_url")
    @JsonAlias("proxyUrl")
    private String proxyUrl;

    @JsonProperty("secret_key")
    @JsonAlias("secretKey")
    private String secretKey;

    private String host;

    @JsonProperty("service_no")
    @JsonAlias("serviceNo")
    private String serviceNo;

    @JsonProperty("service_no_voice")
    @JsonAlias("serviceNoVoice")
    private String serviceNoVoice;

    private String url;
    private String account;
    private String pass;

    @JsonProperty("app_id")
    @JsonAlias("appId")
    private String appId;

    @JsonProperty("app_token")
    @JsonAlias("appToken")
    private String appToken;

    @JsonProperty("app_mame")
    @JsonAlias({"appName", "app_name"})
    private String appName;


    @JsonProperty("account_sid")
    @JsonAlias("accountSid")
    private String accountSid;

    @JsonProperty("account_token")
    @JsonAlias("accountToken")
    private String accountToken;

    @JsonProperty("rest_url")
    @JsonAlias("restUrl")
    private String restUrl;

    @JsonProperty("client_id")
    @JsonAlias("clientId")
    private String clientId;

    @JsonProperty("company_code")
    @JsonAlias("companyCode")
    private String companyCode;

    @JsonProperty("user_number")
    @JsonAlias("userNumber")
    private String userNumber;

    private String scope;

    @JsonProperty("client_secret")
    @JsonAlias("clientSecret")
    private String clientSecret;

}

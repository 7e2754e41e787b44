/*
 * Serializable holder of a customized app's page URLs, domain, callback token and key, development
 * status and authorization time, with accessors generated by Lombok @Data.
 */
package com.syrizo.scrm.token.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class CustomizedConfig implements Serializable {
    private String homePageUrl;
    private String sidePageUrl;
    private String domain;
    private String callbackUrl;
    private String token;
    private String aesKey;
    private Integer devStatus;
    private Date authTime;
}

/*
 * Plain response holder carrying a wording text plus eight integer status fields, each paired with
 * a reason string.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, and since every field is a
 * boxed type, unset values stay null.
 */
@Data
public class EditResp {
    private String wording;
    private Integer nameStatus;
    private String nameReason;
    private Integer headImgStatus;
    private String headImgReason;
    private Integer descStatus;
    private String descReason;
    private Integer catStatus;
    private String catReason;
    private Integer domainStatus;
    private String domainReason;
    private Integer searchStatus;
    private String searchReason;
    private Integer commitCodeStatus;
    private String commitCodeReason;
    private Integer bindShopPluginStatus;
    private String bindShopPluginReason;
}

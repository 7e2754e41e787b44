/*
 * Naming details: display name, merchant short name, introduction and a list of naming materials.
 */
package com.syrizo.scrm.shop.dto.register;

import java.util.List;

import lombok.Data;

@Data
public class NameInfoDto {

    /**名称.*/
    private String nickname;

    /**商户简称.*/
    private String abbr;

    /**介绍.*/
    private String introduction;

    /**命名资料列表.*/
    private List<String> namingOtherStuff;
}

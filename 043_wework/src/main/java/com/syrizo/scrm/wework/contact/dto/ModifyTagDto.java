/*
 * Lombok data request with tag ids to add and remove on a contact, for a wework user within a
 * business and corp.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.scrm.common.enums.YnEnum;

import lombok.Data;

import java.util.List;

@Data
public class ModifyTagDto {

    private Long bizId;

    private String corpId;

    private String weworkUserId;

    private String contactId;

    private List<String> addTagIds;

    private List<String> removeTagIds;

    /**
     * Defaults to the value of YnEnum.NO when not set.
     */
    private Integer tagNotLog = YnEnum.NO.getValue();

}

package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A customer and how many members have it, for updating wework_contact's member count. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContactWeworkUserDto {
    /**
     * corpId and contactId together select the wework_contact row whose count is updated.
     */
    private String corpId;
    private String contactId;
    private Integer weworkUserCount;
}

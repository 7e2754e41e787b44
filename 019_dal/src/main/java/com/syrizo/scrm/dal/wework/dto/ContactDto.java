/*
 * A plain holder for one customer's id, display name and avatar; the all-args constructor takes
 * them in that field order.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户的id、名称、头像
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContactDto {
    private String contactId;
    private String name;
    private String avatar;
}

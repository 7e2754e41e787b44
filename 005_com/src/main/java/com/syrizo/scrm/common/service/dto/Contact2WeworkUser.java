/*
 * Pairs one contact id with its WeworkUser2Contact entries and a count. The count is a separate
 * field and is not derived from the list.
 */
package com.syrizo.scrm.common.service.dto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 微信userid列表
 *
 */
@Data
@EqualsAndHashCode
@ToString
public class Contact2WeworkUser {

    private String contactId;

    private List<WeworkUser2Contact> weworkUserIds;

    private int count;

}

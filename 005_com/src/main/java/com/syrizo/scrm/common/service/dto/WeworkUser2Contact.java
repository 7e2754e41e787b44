/*
 * Lists contact IDs for one staff user; count is set on its own, not derived from the list.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.util.List;

/**
 * 客服对应好友信息数据
 **/
@Data
public class WeworkUser2Contact {

    private String weworkUserId;

    private List<String> contactIds;

    private int count;

}

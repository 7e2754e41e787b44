/*
 * Result of choosing contacts for a group send. requestId names the stored full result for paging.
 */
package com.syrizo.scrm.groupsend.dto.response;

import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 群发选客户的结果：本页（或全部）客户与成员（没有时为空列表），以及存下全部结果的 requestId
 */
@Data
public class MultiSearchContactResp {
    private String requestId;

    /**
     * Starts empty, so no matches gives [] rather than null.
     */
    private List<SelectedContact2WeworkUserDto> list = new ArrayList<>();
}

/*
 * Holds one request to change tags on a single contact of one staff member, with tag ids to add
 * and to remove, a follow record type and a customer number.
 */
package com.syrizo.scrm.wework.contacttag.dto;

import com.syrizo.scrm.common.enums.FollowRecordType;
import lombok.Data;

import java.util.List;

@Data
public class SingleAttachTagParams {
    /**
     * 员工id
     */
    private String weworkUserId;
    /**
     * 联系人id
     */
    private String contactId;
    /**
     * 添加的标签id列表，是客户标签的id
     */
    private List<String> addWeworkTagIds;
    /**
     * 删除的标签
     */
    private List<String> rmWeworkTagIds;

    /**
     * 跟进记录类型
     */
    private FollowRecordType followRecordType;
    /**
     * 客户编号
     */
    private String customerNum;

}

package com.syrizo.scrm.wework.contacttag.dto;

import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListParams;
import lombok.Data;

import java.util.List;

/**
 * <p>
 *  选中来源（isSelectAll=true，用selectParams）
 * </p>
 *
 */

@Data
public class AttachTagParams {
    /**
     * 是否全选
     */
    private Boolean isSelectAll = false;

    /**
     * 勾选参数
     */
    private ContactRelationListParams selectParams;
    /**
     * 选中的联系人
     */
    private List<WeworkUserContactDto> attachContacts;

    /**
     * 添加的标签id列表，是客户标签的id
     */
    private List<String> addWeworkTagIds;

    /***
     * 删除的标签
     */
    private List<String> rmWeworkTagIds;

    /**
     * 打标签的情况下直接传进来
     */
    private FollowRecordType followRecordType;
}

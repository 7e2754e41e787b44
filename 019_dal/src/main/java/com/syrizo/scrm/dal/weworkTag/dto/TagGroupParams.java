/*
 * Carries a tag group's id, name and tag list as input, and checkParams rejects the group with
 * BusinessException when two tags kept in it share a name after trimming.
 */
package com.syrizo.scrm.dal.weworkTag.dto;

import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * <p>标签组参数</p>
 *
 */
@Data
public class TagGroupParams {

    /**
     * 企微标签组ID
     */
    private String groupId;
    /**
     * 组名称
     */
    private String groupName;

    private List<WeworkTagParams> weworkTags;

    public TagGroupParams() {
    }

    public TagGroupParams(String groupId, String groupName, List<WeworkTagParams> weworkTags) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.weworkTags = weworkTags;
    }

    public void checkParams() {
        Set<String> tagNames = Sets.newHashSet();
        int total = 0;
        for (WeworkTagParams params : weworkTags) {
            // 跳过已有且带删除标记的标签
            if (params.getId() == null || params.getIsDeleted() == null) {
                tagNames.add(params.getName().trim());
                total++;
            }
        }
        // The Set collapses repeats, so fewer names than counted tags means a duplicate: new tags
        // "VIP" and " VIP" plus one with id 5 and isDeleted set give total 2 but one name, and it
        // throws.
        if (tagNames.size() != total) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "标签名重复");
        }
    }
}

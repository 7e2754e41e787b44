/*
 * Operator parameters shared across requests: a subject id, member ids and a map from member id to
 * member number. commonValidate() requires all three to be present and non-empty.
 */
package com.syrizo.scrm.sop.dto;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

@Data
public class OperatorCommonDto {
    private Long bizId;
    // 成员id
    private List<Long> userIds;
    // 成员id和成员编号对应关系
    private Map<Long, String> userId2UserNums;


    /**
     * Each failed check throws IllegalArgumentException, so a null bizId is reported before an
     * empty id list or map.
     */
    public void commonValidate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(userIds), "userIds is null or empty");
        Preconditions.checkArgument(MapUtils.isNotEmpty(userId2UserNums), "userId2UserNums is null or empty");
    }
}

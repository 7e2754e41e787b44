/*
 * Holds contact filter criteria: member numbers, sex, rooms, marketing plans, an add-time range,
 * stages, tag rules, corp id, paging and contact ids to leave out. Lombok @Data supplies
 * accessors, so every field stays null until it is set. validateParams checks only member numbers,
 * corpId, tagCondition and includeTags.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class SelectContactParams {
    private List<String> weworkUserNums;
    private Integer sex;
    private List<String> roomIds;
    private List<Long> marketingPlanIds;
    private Date addStartTime;
    private Date addEndTime;
    private Set<Long> stageIds;
    private Integer tagCondition;
    private List<TagGroupPair> includeTags;
    private List<TagGroupPair> excludeTags;
    private String corpId;
    private PageDto pageDto;
    private Set<String> excludeContactIds;

    /**
     * Throws IllegalArgumentException through Guava Preconditions on the first rule broken. It
     * requires a non-empty weworkUserNums list and a non-blank corpId.
     */
    public void validateParams() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "\u6210\u5458\u552f\u4e00\u6807\u8bc6\u4e0d\u80fd\u4e3a\u7a7a");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "\u4f01\u4e1aid\u4e0d\u80fd\u4e3a\u7a7a");

        // Any tagCondition that is set and is not 3 needs a non-empty includeTags. For example, 1
        // with an empty list throws, while null or 3 skips this check.
        if (Objects.nonNull(tagCondition) && tagCondition != 3) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(includeTags), "\u5305\u542b\u7684\u6807\u7b7e\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // This is the reverse link: includeTags given without a tagCondition fail. excludeTags are
        // never checked.
        if (CollectionUtils.isNotEmpty(includeTags)) {
            Preconditions.checkArgument(Objects.nonNull(tagCondition), "\u6807\u7b7e\u7b5b\u9009\u6761\u4ef6\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }
}

/*
 * Request to edit a corp quick reply by id. After the leading id check, validate applies the same
 * rules as the add request: group set, title optional up to 50 chars, content non-empty, keywords
 * optional.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * groupId is the group num.
 */
@Data
public class ReplyModReqDto {
    private String id;
    private String groupId;
    private List<String> keywords;
    private String title;
    private List<UniformMsgDto> contentList;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "话术ID不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(groupId), "分组ID不能为空");
        Preconditions.checkArgument(Objects.isNull(title) || title.length() <= 50, "话术标题不能大于50个字符");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contentList), "话术内容不能为空");
        // Each content item validates itself, so one bad item fails the whole edit.
        for (UniformMsgDto msgDto : contentList) {
            msgDto.validate();
        }
        if (CollectionUtils.isNotEmpty(keywords)) {
            Preconditions.checkArgument(keywords.size() <= 10, "关键字不能超过10个");
            for (String keyword : keywords) {
                Preconditions.checkArgument(Objects.nonNull(keyword), "关键字不能为null");
                Preconditions.checkArgument(keyword.length() <= 50, "关键字不能超过50个字符");
            }
            // A set smaller than the list means a repeat: ["x","x"] gives set size 1 against list
            // size 2, so the check throws.
            Set<String> keySet = new HashSet<>(keywords);
            Preconditions.checkArgument(keySet.size() == keywords.size(), "关键词不能重复");
        }
    }
}

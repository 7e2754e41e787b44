/*
 * Request to add or modify an entry keyed by a sensitive word. validate throws
 * IllegalArgumentException on the first failed rule and leaves id and nodeIds unchecked.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class QualityAddAndModReqDto {

    /**
     * 主键id
     */
    private String id;

    /**
     * 发送人类型
     */
    private Integer senderType;

    /**
     * 敏感词
     */
    private String sensitiveWord;

    /**
     * 检测词
     */
    private Set<String> keyWords;

    /**
     * 节点id
     */
    private Set<Long> nodeIds;

    /**
     * 可见范围
     */
    private Integer visibleType;

    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(senderType),"发送人类型不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(sensitiveWord),"敏感词不能为空");
        // The blank check above runs first, so sensitiveWord is non-null here. Length counts
        // UTF-16 chars, so 20 Chinese characters pass and 21 fail.
        Preconditions.checkArgument(sensitiveWord.length()<=20,"敏感词输入过长");
        Preconditions.checkArgument(Objects.nonNull(visibleType),"可见范围不能为空");
        // A null or empty keyWords set is allowed; otherwise each entry must be at most 30 chars.
        if(CollectionUtils.isNotEmpty(keyWords)){
            for (String key : keyWords) {
                Preconditions.checkArgument(key.length()<=30,"匹配词输入过长");
            }
        }
    }
}

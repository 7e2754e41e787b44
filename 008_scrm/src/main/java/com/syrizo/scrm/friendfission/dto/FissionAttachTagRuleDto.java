/*
 * Tag rule for a fission activity. checkParams accepts types 1 to 3, needs a positive inviteCount
 * for type 2 and a positive stage for type 3, and always needs at least one tag id.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 裂变活动打标签规则，type 见 FriendFissionTagRule：1=全部，2=邀请人数，3=达成阶梯
 */
@Data
public class FissionAttachTagRuleDto {
    private Long id;
    private Integer type;
    /** 邀请人数（type=2） */
    private Integer inviteCount;
    /** 达成阶梯（type=3） */
    private Integer stage;
    /** 要打的标签id */
    private List<String> tagIds;
    /** 标签信息（详情返回） */
    private List<TagGroupPairInfo> tags;

    public void checkParams() {
        Preconditions.checkArgument(type != null && type >= 1 && type <= 3, "标签规则类型错误");
        // The range check above has already ruled out a null type, so unboxing here cannot throw;
        // type 1 checks neither inviteCount nor stage.
        if (type == 2) {
            Preconditions.checkArgument(inviteCount != null && inviteCount > 0, "标签规则邀请人数要大于0");
        } else if (type == 3) {
            Preconditions.checkArgument(stage != null && stage > 0, "标签规则阶梯要大于0");
        }
        // A null or empty tagIds list fails for every type.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(tagIds), "标签规则的标签不能为空");
    }
}

package com.syrizo.scrm.sop.dto.req;

import com.syrizo.scrm.common.dto.addfriend.TelAddFriendWelcomeDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.List;

import lombok.Data;

/**
 * SOP 模板任务: 批量加好友
 */
@Data
public class BatchAddFriendDto {

    /** 好友备注 */
    private String friendRemark;

    /** 欢迎语 */
    private TelAddFriendWelcomeDto friendWelcomeDto;

    /** 通过后打的标签id */
    private List<String> tagIds;

    /** 标签(只用于展示, 不保存) */
    private List<WeworkTagDto> tagList;
}

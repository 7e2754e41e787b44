package com.syrizo.scrm.groupsend.dto.request;

import com.syrizo.scrm.dal.wework.dto.conversation.SelectedTagsDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

// 已选标签，附带标签组名称及标签详情
@EqualsAndHashCode(callSuper = false)
@Data
public class SelectedTagInfo extends SelectedTagsDto {

    // 标签组名称
    private String tagGroupName;
    // 标签组下的标签信息
    private List<WeworkTagDto> tagInfos;
}

package com.syrizo.scrm.dal.contactAnalyse.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 成员的新好友记录查询：type 为空不限来源；1 自然流量；2 活码 planId、渠道 channelId；3 成员专属二维码（state）
 */
@Data
public class NewFriendLogParams {

    private String corpId;

    private String weworkUserNum;

    private Integer type;

    /** 成员专属二维码的 state */
    private String state;

    private Long planId;

    /**
     * Only used when type is 2, together with planId.
     */
    private Long channelId;

    private PageDto pageDto;
}

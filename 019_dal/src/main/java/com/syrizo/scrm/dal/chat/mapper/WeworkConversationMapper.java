package com.syrizo.scrm.dal.chat.mapper;

import com.syrizo.scrm.dal.chat.entity.WeworkConversation;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkConversationMapper extends Mapper<WeworkConversation> {
    /** 商户下有会话的成员 id */
    List<String> queryWeworkUserList(@Param("bizId") Long bizId);
}

/*
 * Gives access to wework_chat_private_key rows through the generic mapper plus one join query that
 * yields a ChatConfigDto per key version.
 */
package com.syrizo.scrm.dal.chat.mapper;

import com.syrizo.scrm.dal.chat.dto.ChatConfigDto;
import com.syrizo.scrm.dal.chat.entity.WeworkChatPrivateKey;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkChatPrivateKeyMapper extends Mapper<WeworkChatPrivateKey> {

    /** 存档 secret 与各版本私钥的组合，一个版本一条；bizId / corpId 为空时不限 */
    List<ChatConfigDto> queryChatConfig(@Param("bizId") Long bizId, @Param("corpId") String corpId);
}

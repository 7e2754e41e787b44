package com.syrizo.scrm.dal.agent.mapper;

import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkContactId;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AgentDecryptWeworkContactIdMapper extends Mapper<AgentDecryptWeworkContactId> {
    /** 密文客户 id 对应的明文 id */
    String queryByEncryptContactId(@Param("bizId") Long bizId, @Param("encryptContactId") String encryptContactId);
}

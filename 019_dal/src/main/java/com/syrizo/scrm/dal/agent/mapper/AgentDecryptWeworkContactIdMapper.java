/*
 * Translates customer ids within a bizId. The single-id lookups in each direction return a String,
 * null when no row matches. The batch lookup is marked @MapF2F, so MapResultInterceptor returns a
 * LinkedHashMap built from the first two result columns.
 */
package com.syrizo.scrm.dal.agent.mapper;

import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkContactId;

import com.syrizo.scrm.dal.annotations.MapF2F;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AgentDecryptWeworkContactIdMapper extends Mapper<AgentDecryptWeworkContactId> {
    /** 密文客户 id 对应的明文 id */
    String queryByEncryptContactId(@Param("bizId") Long bizId, @Param("encryptContactId") String encryptContactId);
    /** 明文客户 id 对应的密文 id */
    String queryByDecryptContactId(@Param("bizId") Long bizId, @Param("decryptContactId") String decryptContactId);
    /** 明文 id -> 密文 id，按明文 id 查 */
    @MapF2F
    Map<String, String> queryByDecryptContactIds(@Param("bizId") Long bizId, @Param("decryptContactIds") Collection<String> decryptContactIds);
}

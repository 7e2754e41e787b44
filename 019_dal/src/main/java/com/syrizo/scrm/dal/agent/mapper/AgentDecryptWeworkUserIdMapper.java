package com.syrizo.scrm.dal.agent.mapper;

import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkUserId;
import com.syrizo.scrm.dal.annotations.MapF2F;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * All lookups are scoped by bizId. Both map queries key by the encrypted id whichever side is
 * searched. Ids without a row are absent from the map.
 */
public interface AgentDecryptWeworkUserIdMapper extends Mapper<AgentDecryptWeworkUserId> {
    /** 密文 id -> 明文 id，按密文 id 查 */
    @MapF2F
    Map<String, String> queryMapByEncryptUserIds(@Param("bizId") Long bizId, @Param("encryptUserIds") Collection<String> encryptUserIds);

    /** 密文 id -> 明文 id，按明文 id 查 */
    @MapF2F
    Map<String, String> queryMapByDecryptUserIds(@Param("bizId") Long bizId, @Param("decryptUserIds") Collection<String> decryptUserIds);

    /** 密文 id 对应的明文 id */
    String queryByEncryptUserId(@Param("bizId") Long bizId, @Param("encryptUserId") String encryptUserId);
    /** 明文 id 对应的密文 id */
    String queryByDecryptUserId(@Param("bizId") Long bizId, @Param("decryptUserId") String decryptUserId);
}

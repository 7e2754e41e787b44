/*
 * Looks up corp_customized_token rows and writes devStatus back by bizId. Most lookups pair
 * suiteId with corpId, bizId or state. selectIsAuthByBizIds carries @MapF2F, so
 * MapResultInterceptor builds its Map<Long, Integer> from the first two result columns. That map
 * is empty when no row matches.
 */
package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.annotations.MapF2F;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpCustomizedTokenMapper extends Mapper<CorpCustomizedToken> {
    /**
     * Unlike the other single-row lookups, this takes no suiteId. Null when no row has this num.
     */
    CorpCustomizedToken getCryptTokenByNum(@Param("num") String num);

    /**
     * Single row or null; TooManyResultsException if the corpId and suiteId pair matches several
     * rows.
     */
    CorpCustomizedToken getByCorpId(@Param("corpId") String corpId, @Param("suiteId") String suiteId);

    /**
     * Boxed: null when no row matches.
     */
    Integer getAgentId(@Param("corpId") String corpId, @Param("suiteId") String suiteId);

    /**
     * Same corpId and suiteId key as getByCorpId; also one row or null.
     */
    CorpCustomizedToken getAccessToken(@Param("corpId") String corpId, @Param("suiteId") String suiteId);

    CorpCustomizedToken getJsapiTicket(@Param("corpId") String corpId, @Param("suiteId") String suiteId);

    CorpCustomizedToken getAgentTicket(@Param("corpId") String corpId, @Param("suiteId") String suiteId);

    /**
     * Null on no match, so check before unboxing.
     */
    Integer getDevStatusByBizId(@Param("bizId") Long bizId, @Param("suiteId") String suiteId);

    /**
     * Returns the affected-row count; 0 means nothing matched this bizId and suiteId.
     */
    int setDevStatusByBizId(@Param("bizId") Long bizId, @Param("suiteId") String suiteId, @Param("devStatus") Integer devStatus);

    /** 这些企业的代开发应用记录，每个企业一条 */
    List<CorpCustomizedToken> getByCorpIds(@Param("corpIds") Collection<String> corpIds, @Param("suiteId") String suiteId);

    /**
     * Same bizId plus suiteId key as getDevStatusByBizId, but returns the whole row, or null.
     */
    CorpCustomizedToken getByBizId(@Param("bizId") Long bizId, @Param("suiteId") String suiteId);

    /** 回调参数state对应的代开发应用的开发状态 */
    Integer getDevStatusByState(@Param("state") String state, @Param("suiteId") String suiteId);

    /** bizId -> 是否已授权(有一条授权的记录即为 1) */
    @MapF2F
    Map<Long, Integer> selectIsAuthByBizIds(@Param("bizIds") Collection<Long> bizIds);
}

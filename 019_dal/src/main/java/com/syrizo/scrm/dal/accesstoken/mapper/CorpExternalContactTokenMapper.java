/*
 * Reads and updates corp_external_contact_token rows with the same method set as
 * CorpContactTokenMapper. That set is corpId lookups, an access token update by id, and two
 * corpId-keyed error updates. The generic tk.mybatis Mapper calls come on top.
 */
package com.syrizo.scrm.dal.accesstoken.mapper;

import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CorpExternalContactTokenMapper extends Mapper<CorpExternalContactToken> {
    /**
     * Null when nothing matches; several matches make MyBatis throw TooManyResultsException.
     */
    CorpExternalContactToken getCryptToken(@Param("corpId") String corpId);

    CorpExternalContactToken getAccessToken(@Param("corpId") String corpId);

    CorpExternalContactToken queryByCorpId(@Param("corpId") String corpId);

    /**
     * Returns an empty list, not null, when nothing matches.
     */
    List<CorpExternalContactToken> queryByCorpIds(@Param("corpIds") List<String> corpIds);

    /**
     * All eight values go into one update by id. Returns affected rows, 0 for an unknown id.
     */
    int updateAccessToken(@Param("id") Long id, @Param("accessToken") String accessToken, @Param("expireTime") Date expireTime,
                          @Param("updateTime") Date updateTime, @Param("errBizMsg") String errBizMsg, @Param("errCode") Integer errCode,
                          @Param("errMsg") String errMsg, @Param("errTime") Date errTime);

    /**
     * Matches on corpId; returns affected rows.
     */
    int updateErrBizMsg(@Param("corpId") String corpId, @Param("errBizMsg") String errBizMsg, @Param("errTime") Date errTime,
                        @Param("updateTime") Date updateTime);

    /**
     * Stores the error code, message and time for the corpId; returns affected rows.
     */
    int updateWhenWxError(@Param("corpId") String corpId, @Param("errCode") Integer errCode, @Param("errMsg") String errMsg,
                          @Param("errTime") Date errTime, @Param("updateTime") Date updateTime);
}

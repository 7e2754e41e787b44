/*
 * Reads a mini-program user's viewing history, keyed by bizId, appId and openId: a paged list of
 * HistoryRecordResp rows with a matching count, plus today's record for one material.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.dto.HistoryRecordResp;
import java.util.List;
import org.apache.ibatis.annotations.Param;
import com.syrizo.scrm.dal.applet.entity.AppletUserHistoryRecord;
import tk.mybatis.mapper.common.Mapper;

public interface AppletUserHistoryRecordMapper extends Mapper<AppletUserHistoryRecord> {

    /**
     * offset and pageSize arrive as raw numbers; queryHistoryRecordCount with the same bizId,
     * appId and openId gives the total.
     */
    List<HistoryRecordResp> queryHistoryRecordBy(@Param("bizId") Long bizId, @Param("appId") String appId, @Param("openId") String openId,
                                                 @Param("offset") Integer offset, @Param("pageSize") Integer pageSize);

    Integer queryHistoryRecordCount(@Param("bizId") Long bizId, @Param("appId") String appId, @Param("openId") String openId);

    /** 用户今天看该资料的记录 */
    AppletUserHistoryRecord queryHistoryRecordToday(@Param("bizId") Long bizId, @Param("appId") String appId, @Param("openId") String openId,
                                                    @Param("materialNum") String materialNum);
}

package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactRelationMapper extends Mapper<WeworkContactRelation> {
    List<WeworkContactRelation> queryListByContactId(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /** 同上, 含僵尸粉 */
    List<WeworkContactRelation> queryListByContactIdIncloudZoomFans(@Param("corpId") String corpId, @Param("contactId") String contactId);
    List<WeworkContactRelation> queryByCorpIdAndContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    List<String> queryValidWeworkUserIds(@Param("corpId") String corpId, @Param("contactId") String contactId);
    /** weworkUserId -> 在 [startTime, endTime] 内添加的客户 contactId */
    @MapF2L
    Map<String, List<String>> queryWeworkUserContactMap(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds, @Param("startTime") Date startTime, @Param("endTime") Date endTime);
}

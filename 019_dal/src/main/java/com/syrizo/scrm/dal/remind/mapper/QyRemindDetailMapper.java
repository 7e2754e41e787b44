package com.syrizo.scrm.dal.remind.mapper;

import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QyRemindDetailMapper extends Mapper<QyRemindDetail> {
    int insertRemindDetails(@Param("list") List<QyRemindDetail> list);

    int delRemindDetail(@Param("remindId") Long remindId, @Param("bizId") Long bizId);

    List<QyRemindDetail> getRemindDetail(@Param("remindId") Long remindId, @Param("bizId") Long bizId);

    /** 企业下到了发送时间、未发送的提醒明细 */
    List<QyRemindDetail> getRemindListBySendTime(@Param("corpId") String corpId);

    int updateIsSendById(@Param("ids") Collection<Long> ids, @Param("corpId") String corpId);
}

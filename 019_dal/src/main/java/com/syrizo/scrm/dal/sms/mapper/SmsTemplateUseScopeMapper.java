/*
 * Manages the employee and department scopes of SMS templates per merchant. It fetches scopes for
 * several templates at once, logically deletes one template's scopes and batch-inserts new ones.
 * The lookup and the delete take bizId along with the template key or keys.
 */
package com.syrizo.scrm.dal.sms.mapper;

import com.syrizo.scrm.dal.sms.entity.SmsTemplateUseScope;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SmsTemplateUseScopeMapper extends Mapper<SmsTemplateUseScope> {

    List<SmsTemplateUseScope> selectByBizIdAndSmsTemplateIds(@Param("bizId") Long bizId,
                                                             @Param("smsTemplateIds") Collection<Long> smsTemplateIds);

    /** 逻辑删除模板的使用范围 */
    int deleteByBizIdAndSmsTemplateId(@Param("bizId") Long bizId, @Param("smsTemplateId") Long smsTemplateId);

    int batchInsert(@Param("list") List<SmsTemplateUseScope> list);
}

/*
 * Builds the API view of an SMS template together with its use scope. from copies the template's
 * own fields and parses the stored acquisition-link JSON. It then walks the scope rows and
 * resolves each id against the caller-supplied user or organization map, which the caller must
 * load beforehand.
 */
package com.syrizo.scrm.sms.dto;

import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;
import com.syrizo.scrm.dal.sms.entity.SmsTemplateUseScope;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.sms.service.impl.SmsTemplateUseScopeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 短信模板，带使用范围（部门、员工的编号与名称）
 */
@Data
public class SmsTemplateRespDto {

    private Long id;

    private String num;

    private String name;

    private String content;

    private String signatureId;

    /** 审核状态 0-待审核 1-通过 2-未通过 */
    private Integer auditStatus;

    private List<String> acquisitionLinkIds;

    /** 使用范围：部门 */
    private List<StrIdAndNameDto> depts = new ArrayList<>();

    /** 使用范围：员工 */
    private List<StrIdAndNameDto> users = new ArrayList<>();

    private Date createTime;

    private Date updateTime;

    /**
     * useScopes 为空时模板不限使用范围；找不到的员工、部门不列出
     */
    public static SmsTemplateRespDto from(SmsTemplate smsTemplate, List<SmsTemplateUseScope> useScopes,
                                          Map<Long, User> userMap, Map<Long, Organization> orgMap) {
        SmsTemplateRespDto respDto = new SmsTemplateRespDto();
        respDto.setId(smsTemplate.getId());
        respDto.setNum(smsTemplate.getNum());
        respDto.setName(smsTemplate.getName());
        respDto.setContent(smsTemplate.getContent());
        respDto.setSignatureId(smsTemplate.getSignatureId());
        respDto.setAuditStatus(smsTemplate.getAuditStatus());
        respDto.setAcquisitionLinkIds(JSON.parseArray(smsTemplate.getWeworkAcquisitionLinks(), String.class));
        respDto.setCreateTime(smsTemplate.getCreateTime());
        respDto.setUpdateTime(smsTemplate.getUpdateTime());
        // A null useScopes leaves both lists empty.
        if (useScopes != null) {
            for (SmsTemplateUseScope useScope : useScopes) {
                // Rows whose fkType equals USER are looked up in userMap; every other type is
                // treated as a department and looked up in orgMap, so each map must be non-null
                // when a row of its kind is present.
                if (SmsTemplateUseScopeEnum.USER.getValue() == useScope.getFkType()) {
                    User user = userMap.get(useScope.getFkId());
                    if (user != null) {
                        // Scope rows hold database ids, but the output uses the entity's num: a
                        // row with fkId 12 shows the num and name of userMap's entry for 12.
                        respDto.getUsers().add(new StrIdAndNameDto(user.getNum(), user.getName()));
                    }
                } else {
                    Organization org = orgMap.get(useScope.getFkId());
                    if (org != null) {
                        respDto.getDepts().add(new StrIdAndNameDto(org.getNum(), org.getName()));
                    }
                }
            }
        }
        return respDto;
    }
}

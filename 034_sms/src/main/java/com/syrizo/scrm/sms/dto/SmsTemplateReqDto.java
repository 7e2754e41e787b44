/*
 * Carries the fields of a template request and turns them into either a new SmsTemplate entity or
 * a list-query parameter object. The validate methods use Guava Preconditions, so a failed check
 * throws IllegalArgumentException carrying the given message. validateListParams covers what a
 * paged list query needs, and validateAddParams covers what a new template needs. Both share one
 * check of the caller's merchant and corp ids.
 */
package com.syrizo.scrm.sms.dto;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.sms.dto.SmsTemplateQueryParams;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;
import com.syrizo.scrm.sms.service.impl.AuditStatusEnum;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * Descriptions: 短信模板req
 */
@Data
public class SmsTemplateReqDto {

	private Long id;

	/**
	 * 模板名称
	 */
	private String name;

	/**
	 * 签名id
	 */
	private String signatureId;

	/**
	 * 内容
	 */
	private String content;

	/**
	 * 审核状态 0-待审核 1-通过 2-未通过
	 */
	private Integer auditStatus;

	private PageDto pageDto;

	private List<String> deptIds;

	private List<String> userIds;

	private List<String> acquisitionLinkIds;

    /**
     * Builds a new template entity that always starts in the WAIT audit state with isDeleted 0.
     * num and bjyTemplateId come from the caller. bizId, corpId and both createBy and updateBy
     * come from the logged-in user. The two timestamps come from separate new Date() calls, so
     * they can differ by a few milliseconds. acquisitionLinkIds is stored as a JSON array string.
     */
    public SmsTemplate backward(String num, String bjyTemplateId) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        return SmsTemplate.builder()
			.num(num)
			.bizId(currentUser.getBizId())
			.corpId(currentUser.getCorpId())
			.content(content)
			.name(name)
			.signatureId(signatureId)
			.bjyTemplateId(bjyTemplateId)
			.auditStatus(AuditStatusEnum.WAIT.getValue())
			.createBy(currentUser.getId())
			.createTime(new Date())
			.updateBy(currentUser.getId())
			.updateTime(new Date())
			.isDeleted(0)
			.weworkAcquisitionLinks(JSONObject.toJSONString(acquisitionLinkIds))
			.build();
    }

    /**
     * bizId only has to be non-null, but corpId must not be blank, so null, empty and
     * whitespace-only values all fail.
     */
    private void validateBaseParams(CurrentUserInfo currentUserInfo) {
		Preconditions.checkArgument(Objects.nonNull(currentUserInfo),"当前用户信息不能为空");
		Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()),"当前用户所属商户id不能为空");
		Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()),"当前用户所属企业id不能为空");
    }

    public void validateListParams(CurrentUserInfo currentUserInfo) {
		validateBaseParams(currentUserInfo);
	    Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
    }

    public void validateAddParams(CurrentUserInfo currentUserInfo) {
		validateBaseParams(currentUserInfo);
        Preconditions.checkArgument(StringUtils.isNotBlank(content), "内容不能为空");
		Preconditions.checkArgument(StringUtils.isNotBlank(signatureId), "短信签名不能为空");
		Preconditions.checkArgument(StringUtils.isNotBlank(name), "名称不能为空");
	}

	/**
	 * 转换成查询参数对象
	 *
	 * @param bizId 商户id
	 * @return 查询参数
	 */
	public SmsTemplateQueryParams to(Long bizId) {
		// bizId comes from the argument, not the current user. deptIds, userIds, signatureId and
		// content are not copied into the query.
		SmsTemplateQueryParams params = new SmsTemplateQueryParams();
		params.setBizId(bizId);
		// Trims only a non-blank name. A blank one passes through as is, so null stays null and "
		// " stays "  ".
		params.setName(StringUtils.isNotBlank(name) ? name.trim() : name);
		params.setPageDto(pageDto);
		params.setAuditStatus(auditStatus);
		return params;
	}
}

/*
 * Groups the corp, contact and user identifiers with the mobile numbers, remark name, description,
 * tags, channel and operator for RemarkMobileSyncService.doSync.
 */
package com.syrizo.scrm.synctask.service.dto;

import java.util.List;

import lombok.Data;

/**
 * Lombok gives getters, setters, equals, hashCode and toString but no all-args constructor, so
 * callers fill fields by setter and unset lists stay null.
 */
@Data
public class RemarkMobileSyncDto {

	/**
	 * 业务id
	 */
	private Long bizId;

	/**
	 * 企业信息
	 */
	private String corpId;

	/**
	 * 客户号
	 */
	private String customerNum;

	/**
	 * 企业外部联系人
	 */
	private String contactId;

	/**
	 * userId
	 */
	private String weworkUserId;

	/**
	 * 手机列表
	 */
	private List<String> remarkMobile;

	/**
	 * 备注名
	 */
	private String name;

	/**
	 * 描述
	 */
	private String remark;

	/**
	 * 待打标签
	 */
	private List<String> tagIds;

	/**
	 * 待添加渠道
	 */
	private Long channelId;

	/**
	 * 运营
	 */
	private Long allocUserId;

	/**
	 * 业务模块，区分是拉粉工具的还是小红书之类的
	 */
	private String moduleType;

}

/*
 * Maps one built-in app entry from a JSON reply: developer, description, logo, name, business id,
 * creation time, display order, editor, whether it was ever opened and its open state. Each field
 * and its explicit setter carry the same snake_case alias, so Jackson accepts either that key or
 * the camelCase name.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class DefaultApp {
	
	@JsonAlias("app_developer")
	private String    appDeveloper;
	
	@JsonAlias("app_info")
	private String    appInfo;
	
	@JsonAlias("app_logo")
	private String    appLogo;
	
	@JsonAlias("app_name")
	private String    appName;
	
	
	/**
	 * Wrapper types leave an absent number as null rather than 0, so callers must check before
	 * unboxing or comparing.
	 */
	@JsonAlias("business_id")
	private Integer   businessId;
	
	@JsonAlias("create_time")
	private Integer   createTime;
	
	@JsonAlias("display_order")
	private Integer   displayOrder;

	
	/**
	 * 套件应用编辑者的姓名。
	 */
	@JsonAlias("editor_name")
	private String    editorName;
	
	/**
	 * 是否曾经打开过
	 */
	@JsonAlias("ever_opened")
	private Boolean   everOpened;
	
	/**
	 * 应用开启状态
	 */
	@JsonAlias("open_state")
	private Integer   openState;

	
	
	/**
	 * These explicit setters replace the ones Lombok would otherwise generate for the same fields.
	 */
	@JsonAlias("app_developer")
	public void setAppDeveloper(String appDeveloper) {
		this.appDeveloper = appDeveloper;
	}

	@JsonAlias("app_info")
	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	@JsonAlias("app_logo")
	public void setAppLogo(String appLogo) {
		this.appLogo = appLogo;
	}

	@JsonAlias("app_name")
	public void setAppName(String appName) {
		this.appName = appName;
	}

	@JsonAlias("business_id")
	public void setBusinessId(Integer businessId) {
		this.businessId = businessId;
	}

	@JsonAlias("create_time")
	public void setCreateTime(Integer createTime) {
		this.createTime = createTime;
	}

	@JsonAlias("display_order")
	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	@JsonAlias("editor_name")
	public void setEditorName(String editorName) {
		this.editorName = editorName;
	}

	/**
	 * A Boolean, not a boolean, so null means the key was absent, which is not the same as false.
	 */
	@JsonAlias("ever_opened")
	public void setEverOpened(Boolean everOpened) {
		this.everOpened = everOpened;
	}

	@JsonAlias("open_state")
	public void setOpenState(Integer openState) {
		this.openState = openState;
	}

	
	
	
}

/*
 * Reads app_id from JSON through @JsonAlias; appId is accepted as well.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

/**
 * 菜单项所属的应用
 */
@Data
public class ChatMenuApp {

	@JsonAlias("app_id")
	private String appId;

}

/*
 * Holds two token strings and a Boolean flag; Lombok generates accessors and a constructor taking
 * all three in field order.
 */
package com.syrizo.scrm.synctask.service.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AccessTokenDto {

	/**
	 * 自建应用accessToken
	 */
	private String accessToken;

	/**
	 * 第三方应用tokens
	 */
	private String suiteAccessToken;

	/**
	 * 是否使用third
	 */
	private Boolean useSuiteToken;
}

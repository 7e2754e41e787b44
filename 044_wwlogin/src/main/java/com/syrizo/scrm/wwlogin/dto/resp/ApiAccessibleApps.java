/*
 * Maps a JSON reply holding a list of app id strings and a nested object of the same shape, with
 * snake_case keys bound through aliases.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@Data
@ToString
@EqualsAndHashCode
public class ApiAccessibleApps{
	
	/**
	 * The nested value has the enclosing type, so how deep it goes depends only on the input.
	 */
	@JsonAlias("auth_list")
	private ApiAccessibleApps authList;
	
	@JsonAlias("appid_list")
	private List<String>      appidList;

	
	
	@JsonAlias("auth_list")
	public void setAuthList(ApiAccessibleApps authList) {
		this.authList = authList;
	}

	
	@JsonAlias("appid_list")
	public void setAppidList(List<String> appidList) {
		this.appidList = appidList;
	}

	
}

package com.syrizo.scrm.synctask.service;

import com.syrizo.scrm.synctask.service.dto.AccessTokenDto;

@Deprecated
public interface SyncTokenService {

	/**
	 * 获取通信录token
	 * @param corpId 组织id
	 * @return token
	 */
	AccessTokenDto getContactToken(String corpId);

	/**
	 * 获取外部通讯录token
	 * @param corpId 组织id
	 * @return token
	 */
	AccessTokenDto getExternalContactToken(String corpId);

	/**
	 * 获取第三方token
	 * @param corpId 组织id
	 * @return thirdToken
	 */
	String getSuiteToken(String corpId);

}

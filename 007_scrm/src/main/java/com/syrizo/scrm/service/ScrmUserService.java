/*
 * Declares user lookups: names keyed by id, conversion between a numeric id and a user number,
 * bulk simple info fetched by either key, all user ids beneath given org nodes, and a user's role
 * org type.
 */
package com.syrizo.scrm.service;

import com.syrizo.scrm.service.dto.resp.UserSimpleInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

//CHECKSTYLE:OFF
public interface ScrmUserService {

	/**
	 * 通过id查name
	 */
	Map<Long, String> getNameByIds(Collection<Long> userIds);

	Long getIdByNum(String userNum);

	String getNumById(Long userId);

	List<UserSimpleInfo> getUserInfoByIds(Collection<Long> userIds);

	List<UserSimpleInfo> getUserInfoByNums(Collection<String> userNums);

	/**
	 * 一批节点下的所有用户ID(包括子孙分组和子孙分组下面的用户)
	 * 
	 * @return 如果空, 返回空Set; 不去查询数据库.
	 */
	Set<Long> queryIdsByNodeIds(Collection<Long> nodeIds);

	/**
	 * 查询当前用户角色
	 * 作用：区分账号是企业微信账号还是默认的企业账号
	 */
	Integer getUserRoleOrgType(Long userId);
}

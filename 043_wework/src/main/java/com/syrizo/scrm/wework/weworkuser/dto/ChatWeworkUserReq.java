/*
 * Serializable request for a paged query of chat members in one corp. It carries encrypted and
 * plain corp ids, member ids, chat-only and talker-type filters, an aggField value and the ids of
 * members with chat archiving open but no chat yet, and Lombok @Data generates its accessors,
 * equals, hashCode and toString.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import lombok.Data;

@Data
public class ChatWeworkUserReq implements Serializable {
	/**
	 * 加密的企业id
	 */
	private String corpId;
	/**
	 * 明文的企业id
	 */
	private String decryptCorpId;
	private Long bizId;
	/**
	 * 员工id列表
	 */
	private Collection<String> weworkUserIdList;
	/**
	 * 用户属性
	 */
	private Integer userAgent;
	/**
	 * 明文的联系人id
	 */
	private String decryptContactId;
	/**
	 * 是否只聊天的成员
	 */
	private Integer onlyShowChatUser;
	/**
	 * 聊天成员类型
	 */
	private Collection<Integer> talkerTypes;
	private PageDto pageDto;
	private String aggField;
	/**
	 * 会话存档已开通、尚未发起会话的成员 id
	 */
	private List<String> currentOpenChatUserId;
}

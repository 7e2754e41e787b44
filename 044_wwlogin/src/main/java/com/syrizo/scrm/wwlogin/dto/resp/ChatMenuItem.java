/*
 * Describes one menu entry read from JSON: its app, id, titles in two languages, link info, type
 * code, time and position. Most fields carry a snake_case alias, but order and type have none, so
 * they bind only under exactly those keys.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 菜单项
 */
@Data
@ToString
@EqualsAndHashCode
public class ChatMenuItem {

	/**
	 * 应用信息
	 */
	@JsonAlias("corp_app")
	private ChatMenuApp corpApp;
	
	/**
	 * 菜单id
	 */
	@JsonAlias("item_id")
	private String      itemId;
	
	/**
	 * 菜单标题
	 */
	@JsonAlias("item_name")
	private String      itemName;
	
	/**
	 * 菜单英文名称
	 */
	@JsonAlias("en_item_name")
	private String      enItemName;
	
	/**
	 * link型按钮信息
	 */
	@JsonAlias("item_info")
	private String      itemInfo; 
	
	/**
	 * 菜单类型
	 */
	@JsonAlias("item_type")
	private Integer   itemType;
	
	/**
	 * 菜单最后一次修改的时间
	 */
	@JsonAlias("create_time")
	private Integer   createTime;
	
	/**
	 * 序
	 */
	private Integer   order;
	
	/**
	 * 类型
	 */
	private Integer    type;

	
	
	
	/**
	 * Each explicit setter replaces Lombok's generated one for that field and carries the same
	 * alias as the field.
	 */
	@JsonAlias("corp_app")
	public void setCorpApp(ChatMenuApp corpApp) {
		this.corpApp = corpApp;
	}

	@JsonAlias("item_id")
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@JsonAlias("item_name")
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	@JsonAlias("en_item_name")
	public void setEnItemName(String enItemName) {
		this.enItemName = enItemName;
	}

	@JsonAlias("item_info")
	public void setItemInfo(String itemInfo) {
		this.itemInfo = itemInfo;
	}

	@JsonAlias("item_type")
	public void setItemType(Integer itemType) {
		this.itemType = itemType;
	}

	/**
	 * Stored as Integer, so a JSON number above 2147483647 fails to bind rather than wrapping. A
	 * missing key leaves it null, not 0.
	 */
	@JsonAlias("create_time")
	public void setCreateTime(Integer createTime) {
		this.createTime = createTime;
	}

	
	
	
}

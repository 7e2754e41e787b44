/*
 * Holds two menu item lists read from JSON, one for an edit banner block and one for a publish
 * banner block.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 最小化链接列表封装
 */
@Data
@ToString
@EqualsAndHashCode
public class ChatMenu {
	
	@JsonAlias("edit_banner_block")
	private List<ChatMenuItem>  editBannerBlock;

	@JsonAlias("publish_banner_block")
	private List<ChatMenuItem>  publishBannerBlock;

	/**
	 * These explicit setters take the place of the ones Lombok would generate, and each repeats
	 * its field's alias so Jackson also matches the snake_case key when binding through the
	 * setter.
	 */
	@JsonAlias("edit_banner_block")
	public void setEditBannerBlock(List<ChatMenuItem> editBannerBlock) {
		this.editBannerBlock = editBannerBlock;
	}

	@JsonAlias("publish_banner_block")
	public void setPublishBannerBlock(List<ChatMenuItem> publishBannerBlock) {
		this.publishBannerBlock = publishBannerBlock;
	}

	
	
	
}

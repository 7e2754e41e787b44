/*
 * Carries who performed an operation and the conversation member to display, for example a WeChat
 * user who only sent an image before being connected.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for these fields.
 */
@Data
public class OperatorResultItemDtoV2 implements Serializable {

  /**
   * 操作者类型
   */
  private Integer customerType;

  /**
   * 操作者id wework_contact_id/chat_user_id
   */
  private String customerId;

  //微信用户聊天成功时，会话的人(未接入时只是发送图片，这种情况需要展示发送图片的微信用户相关信息)

  /**
   * 会话的人微信用户类型
   */
  private Integer memberType;


  /**
   * 会话的人wework_contact_id/chat_user_id
   */
  private String memberId;




}

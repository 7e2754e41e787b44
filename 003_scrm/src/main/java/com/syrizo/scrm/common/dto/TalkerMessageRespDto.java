/*
 * Holds one chat message returned to the caller, including the sender, time, text, a content map
 * and file status, plus whether the active side sent it. A quoted message nests as another
 * instance of this type.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * 主机消息返回dto
 * </p>
 */
@Data
@NoArgsConstructor
@Slf4j
public class TalkerMessageRespDto implements Serializable {

  /**
   * A fixed serialization version keeps stored or transmitted instances readable as the class
   * changes.
   */
  private static final long serialVersionUID = 3109729464995198096L;

  private String msgId;  // 消息id

  private String senderId;  //发送消息的用户id

  private String senderName;  //发送消息的用户企业微信昵称

  private String sendOriginName;  //发送消息的用户名

  private String avatar;

  private String sendNum;

  private Date msgTime;

  private String msgText;

  /**
   * The string keys of this content map are not fixed here.
   */
  private Map<String,Object> message;

  private String requestId;

  private Integer fileStatus;

  //是否是主动方发送消息
  private Boolean isSend;


  //引用消息
  private TalkerMessageRespDto quoteMsgRespDto;

}

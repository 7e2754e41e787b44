package com.syrizo.scrm.event.context;

import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 回复消息上下文
 */
@Data
public class ReplyContext {
    /** 分渠道类型 **/
    private String qyapiType;
    /** 消息唯一键 */
    private String msgKey;
    /** 分群（添加好友/入群）消息类型 **/
    private String msgType;
    /** 分群欢迎语id **/
    private Long bizId;
    /** 企业id **/
    private String corpId;
    /** 授权企业id **/
    private String authCorpId;
    /** 授权企业应用id **/
    private Integer agentId;
    /** 群聊id **/
    private String chatId;
    /** 外部联系人对应的企业微信id **/
    private String weworkUserId;
    /** 微信号 */
    private String weworkUserNum;
    /** 该微信别名 **/
    private String weworkUserName;
    /** 外部联系人id **/
    private String contactId;
    /** 渠道信息 **/
    private String state;
    /** 欢迎语code，可用于入群欢迎语、客户标签欢迎语 */
    private String welcomeCode;
    /** 活码是否生效中 **/
    private boolean isPlanActive;
    /** 外部联系人昵称  */
    private String nickname;
    /** 外部联系人头像 **/
    private String contactAvatar;

    /** 是否广告获客二维码 **/
    private boolean isAdQrcode;
    /** 是否radar业务 */
    private boolean isRadar;
    /**
     * 是否企微获客联系人
     * 企微=企业微信，和上面的微信区分
     **/
    private boolean isWeworkCustomerAcquisition;

    /** 活码id **/
    private Long planId;
    /** 活码名称 **/
    private String planName;
    /** 活码编号 **/
    private String planNum;
    /** 活码类型 **/
    private Integer planType;
    /** 活码所属标签组id **/
    private Long planGroupId;
    /** 广告id **/
    private Long channelId;
    /** 添加客户时间 **/
    private Date timestamp;

    /** 是否电话添加好友 **/
    private boolean isTelAddFriend;
    /** 添加客户手机号 **/
    private String mobile;
    /** 电话添加好友（任务id） **/
    private Long taskDetailId;

    /** primary_user_id的contact_id **/
    private String pContactId;
    /** 是否为新客户 **/
    private boolean isNewCustomer;
    /** 是否裂变成功 **/
    private boolean isFissionSuccess;
    /** 是否裂变结束 **/
    private boolean isFissionEnd;
    /** 是否裂变草稿状态 */
    private int isFissionDraft;
    /** 裂变是否删除 */
    private int isFissionDeleted;
    /** 裂变是否被停用*/
    private int isFissionEnabled = 1;
    /** 电话加粉任务编码 **/
    private String telAddFriendTaskNum;
    /** 电话加粉任务名称 **/
    private String telAddFriendTaskName;
    /**
     * 同一个公司中，已经存在在群中添加了本客户的成员
     * 传入的是成员的chat的成员id
     */
    private Set<String> existMemberIds;
    /**
     * 新增的要自动拉群的成员集合
     */
    private Set<String> newMemberIds;

    /** 获客标签id **/
    private String acquisitionTagIds;
}

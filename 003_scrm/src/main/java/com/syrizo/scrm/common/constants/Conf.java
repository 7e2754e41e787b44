/*
 * Shared constants for the SCRM code: cache and lock key prefixes and formats, state prefixes,
 * request header names, limits, batch sizes and user-facing messages. There is no logic here;
 * callers read the values directly. ROC_LOGIN_KEY takes one %s placeholder in String.format style,
 * while CHANNEL_REGION_KEY_FORMAT uses {0} and {1} in MessageFormat style.
 */
package com.syrizo.scrm.common.constants;

/**
 * Interface fields are implicitly public static final. FRONT_SESSION_TIMEOUT is 30*24*60*60 =
 * 2,592,000, computed as an int and widened to long. SNS_CACHE_EXPIRE is 36*100 = 3600.
 */
public interface Conf {
    // session失效时间
    long FRONT_SESSION_TIMEOUT = 30 * 24 * 60 * 60;
    /**
     * 前台前缀:%s userId
     */
    String ROC_LOGIN_KEY = "ROC_LOGIN_KEY_%s";
    String ROC_LOING_USER_NAME = "ROC_LOING_USER_NAME";

    //过期时间
    int SNS_CACHE_EXPIRE = 36 * 100;
    String SNS_USERINFO_TOKEN = "SNS_USERINFO_TOKEN";
    String SNS_UNIQ_ID = "SNS_UNIQ_ID";
    /**
     * Wework Constant
     **/
    int MAX_ROOM_COUNT = 300;
    int MAX_CONTACT_COUNT = 50000;
    /**
     * channelId, region_info_id
     */
    String CHANNEL_REGION_KEY_FORMAT = "channelId:{0}-regionInfoId:{1}";
    /**
     * 群发时发送方
     */
    String EMPTY_SEND_WEWORK_USER_NUM = "emptyUserNum";
    /**
     * 群发时接收用户id
     */
    String EMPTY_RECEIVE_ID = "emptyReceiverId";
    /**
     * 放大倍数因子，将百分比进行放大
     */
    int ENLARGE_FACTOR = 10000;
    /**
     * 页面展示的圈层最大值
     */
    int SHOW_MAX_STAGE = 3;
    String DEFAULT_CHANNEL_NAME = "企业微信";

    /**
     * 好友裂变的规则
     */
    String FRIEND_FISSION_CONTACT_NICKNAME = "${nickname}";
    /**
     * These follow the same ${...} placeholder form as FRIEND_FISSION_CONTACT_NICKNAME, with
     * suffixes -1 to -3 telling the three reward slots apart.
     */
    String FRIEND_FISSION_REMAIN_REWARD_1 = "${remainReward-1}";
    String FRIEND_FISSION_REMAIN_REWARD_2 = "${remainReward-2}";
    String FRIEND_FISSION_REMAIN_REWARD_3 = "${remainReward-3}";

    /**
     * Both limit constants hold identical text, so trial and normal accounts see the same message.
     */
    String TRAIL_ACCOUNT_LIMIT = "账号数量已达到上限，请联系企业管理员";
    String NORMAL_ACCOUNT_LIMIT = "账号数量已达到上限，请联系企业管理员";

    /**
     * 自动建群的消息
     */
    String QRCODE_TASK_MSG_PRE = "qrcodeSubTask";

    // 渠道活码state
    String QRCODE_TASK_STATE_PRE = "AD_";
    // 获客魔盒state
    String WEWORK_CUSTOMER_ACQUISITION_STATE_PREFIX = "CA_";
    // 获客分享state
    String WEWORK_CUSTOMER_ACQUISITION_SHARE_STATE_PREFIX = "CS_";
    // 每日获客
    String WEWORK_QRCODE_ALLOC_STATE_PREFIX = "WEWORK_ALLOC_";
    /**
     * 网校客户参数 商户号
     */
    String NET_SCHOOL_FIRST_CODE = "27";
    /**
     * 网校客户参数 商户号
     */
    String NET_SCHOOL_SECOND_CODE = "2701";

    /**
     * 个人雷达每日获客
     */
    String RADAR_QRCODE_PER = "RD_";

    /**
     * 文件的类型
     */
    String FILE_TYPE_MP4 = "mp4";

    /**
     * 文件的后缀名
     */
    String FILE_SUFFIX_MP4 = ".mp4";

    /**
     * 对内接口的header头 -- 请求来源
     */
    String REQ_SOURCE = "req-source";

    /**
     * 对内接口的header头 -- 请求的token
     */
    String REQ_TOKEN = "req-token";

    /**
     * 消息发送频繁时的提示
     */
    String FREQUENTLY_PUSH_STR = "微信返回：消息发送频繁。为了您的账号安全，系统已经自动停止发送，如须再次发送，请手动点击一键重发";

    /**
     * 未知错误报错
     */
    String UNKNOWN_ERROR_REMARK = "处理异常,原因未知";

    /**
     * 消息发送发送到群聊的批次大小-生产环境
     */
    int MESSAGE_SEND_CHATROOM_BATCH_SIZE_PROD = 300;

    /**
     * 订单中心锁的前缀
     */
    String ORDER_CENTER_LOCK_PREFIX = "order-center:";

    /**
     * 网校锁的前缀
     */
    String NET_SCHOOL_LOCK_PREFIX = "net-school:";

    /**
     * 可以撤回消息的时间限制： 2分钟
     */
    int CAN_REVOKE_MESSAGE_DURATION_MINUTES = 2;

    /**
     * 110 seconds is 10 seconds short of the 120 seconds that CAN_REVOKE_MESSAGE_DURATION_MINUTES
     * = 2 equals. The two values are separate, so changing one leaves the other as it is.
     */
    int CAN_REVOKE_MESSAGE_DURATION_SECONDS = 110;

    /**
     * 校区未配置支付商户
     */
    String NET_SCHOOL_CONFIG_ERROR = "校区未配置支付商户，请先配置后，再录入订单";
}

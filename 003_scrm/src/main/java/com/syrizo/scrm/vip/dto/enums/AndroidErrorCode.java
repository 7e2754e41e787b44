/*
 * Defines a fixed set of numeric result codes, each paired with a human-readable message, and
 * resolves raw integers back to their constants. The codes run without gaps from 0 (success) to
 * 67, followed by two catch-all codes, 9999 and 10000. A static map is built once, at class
 * initialization, from every constant's value. It backs getByCode, so a lookup is a hash access
 * rather than a scan of values(). Callers read the number through getValue and the message through
 * getDesc.
 */
package com.syrizo.scrm.vip.dto.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Each constant is declared with its integer code and its message. Only the numeric value matters
 * for lookup; declaration order does not.
 */
public enum AndroidErrorCode {
    /**
     * 成功
     */
    SUCCESS(0, "成功"),
    /**
     * 未知指令
     */
    UNKNOWN_CMD(1, "未知指令"),
    /**
     * 手机进程被终止，导致任务失败
     */
    PROCESS_TERMINAL(2, "手机进程被终止，导致任务失败"),
    /**
     * 调用异常
     */
    INVOKE_EXCEPTION(3, "企业微信异常，请稍后再试"),
    /**
     * 输入异常
     */
    INPUT_EXCEPTION(4, "企业微信异常，请稍后再试~"),
    /**
     * md5下载校验异常
     */
    DOWNLOAD_FAILED_MD5(5, "下载失败，请稍后再试"),
    /**
     * 网络异常，下载失败
     */
    DOWNLOAD_FAILED(6, "网络异常，下载失败，请稍后再试"),
    /**
     * 网络异常，上传失败
     */
    UPLOAD_FAILED(7, "网络异常，上传失败，请稍后再试"),
    /**
     * IPC服务绑定失败
     */
    IPC_BIND_FAILED(8, "IPC服务绑定失败"),
    /**
     * IPC调用异常
     */
    IPC_INVOKE_EXCEPTION(9, "IPC调用异常"),
    /**
     * 日志发送失败
     */
    IPC_LOG_SEND_FAILED(10, "日志发送失败"),
    /**
     * 发送文本对象为空
     */
    SEND_TEXT_INPUT_NULL(11, "发送文本为空或没有发送对象"),
    /**
     * 发送图片对象为空
     */
    SEND_IMG_INPUT_NULL(12, "发送图片为空或没有发送对象"),
    /**
     * 发送文件对象为空
     */
    SEND_FILE_INPUT_NULL(13, "发送文件为空或没有发送对象"),
    /**
     * 发送视频对象为空
     */
    SEND_VIDEO_INPUT_NULL(14, "发送视频为空或没有发送对象"),
    /**
     * 发送语音对象为空
     */
    SEND_VOICE_INPUT_NULL(15, "发送语音为空或没有发送对象"),
    /**
     * 发送链接对象为空
     */
    SEND_LINK_INPUT_NULL(16, "发送链接为空或没有发送对象"),
    /**
     * 发送个人名片对象为空
     */
    SEND_PERSON_CARD_INPUT_NULL(17, "发送个人卡片为空或没有发送对象"),
    /**
     * 发送群名片对象为空
     */
    SEND_ROOM_CARD_INPUT_NULL(18, "发送群卡片为空或没有发送对象"),
    /**
     * @信息接收对象为空
     */
    SEND_AT_TEXT_INPUT_NULL(19, "艾特成员不在群内或没有发送对象"),
    /**
     * 建群成员为空
     */
    CREATE_CON_INPUT_NULL(20, "创建群聊会话的成员不能为空"),
    /**
     * 加人入群成员为空
     */
    ADD_MEMBER_INPUT_NULL(21, "被邀请入群成员不能为空"),
    /**
     * 艾特对象为空
     */
    AT_USER_NULL(22, "@的对象不能为空"),
    /**
     * 群踢人移除群成员为空
     */
    REMOVE_MEMBER_INPUT_NULL(23, "移除群成员不能为空"),
    /**
     * 群改名新群名称为空
     */
    MODIFY_ROOM_NAME_INPUT_NULL(24, "群名称不能为空"),
    /**
     * 发群公告群公告输入为空
     */
    SEND_ROOM_NOTICE_INPUT_NULL(25, "发送群公告内容不能为空"),
    /**
     * 退群群会话为空
     */
    EXIT_ROOM_INPUT_NULL(26, "未找到需要退出的群聊会话"),
    /**
     * 设置免打扰群会话为空
     */
    SET_ROOM_NOTIFY_INPUT_NULL(27, "未找到需要设置免打扰的群聊会话"),
    /**
     * 群转让群主目标为空
     */
    SET_ROOM_OWNER_INPUT_NULL(28, "更改后的群主不能为空"),
    /**
     * 邀请确认群会话
     */
    SET_INVITE_CONFIRM_INPUT_NULL(29, "未找到需要打开群聊邀请确认的群聊会话"),
    /**
     * 群设置管理员
     */
    SET_ROOM_ADMIN_INPUT_NULL(30, "设置的群管理员不能为空"),
    /**
     * 修改备注为空
     */
    SET_CONTACT_REMARK_INPUT_NULL(31, "备注不能为空"),
    /**
     * 接收加好友请求参数为空
     */
    ACCEPT_FRIEND_REQUEST_INPUT_NULL(32, "接受加好友请求参数为空"),
    /**
     * 发送消息类型不对
     */
    SEND_MSG_TYPE_ERROR(33, "仅支持发送消息给【外部群聊】【外部联系人】"),
    /**
     * 无法获取会话对象
     */
    GET_CON_ERROR(34, "无法获取会话对象"),
    /**
     * 获取用户对象失败
     */
    GET_USER_ERROR(35, "无法获取用户对象"),
    /**
     * 群不是外部群，不支持
     */
    IS_NOT_EXTERNAL_ROOM(36, "非外部群，不支持"),
    /**
     * 群成员不在群里
     */
    IS_NOT_IN_ROOM(37, "成员已不在群内"),
    /**
     * 群人数小于40
     */
    ROOM_NUMBER_LESS_THAN_FORTY(38, "群人数少于40"),
    /**
     * 非外部联系人，不支持
     */
    IS_NOT_OUT_FRIEND(39, "非外部联系人，不支持"),
    /**
     * 非企业内部联系人，不支持
     */
    IS_NOT_INTERNAL_FRIEND(40, "仅支持企业内部联系人"),
    /**
     * 未知异常
     */
    UNKNOWN_EXCEPTION(41, "未知异常"),
    /**
     * 不能从群中踢出自己
     */
    CAN_NOT_REMOVE_YOURSELF(42, "不能从群中踢出自己"),
    /**
     * 群主不能退群
     */
    OWNER_CAN_NOT_EXIT(43, "群主退群，需要先转让群主后才能退出"),
    /**
     * 群主转让给不是企微内部联系人
     */
    EXTERNAL_CAN_NOT_BE_OWNER(44, "仅支持转让给企业内部联系人"),
    /**
     * 未找到需要生成群二维码的群聊会话
     */
    GENERATOR_QRCODE_NULL(45, "未找到需要生成群二维码的群聊会话"),
    /**
     * 生成群二维码失败
     */
    GENERATOR_QRCODE_ERROR(46, "生成群二维码失败"),
    /**
     * 解析群二维码失败
     */
    PARSE_QRCODE_FAILED(47, "生成群二维码失败"),
    /**
     * 发消息只支持微信联系人
     */
    IS_NOT_WECHAT_CON(48, "非外部联系人，不支持发消息"),
    /**
     * 建群生成会话对象为空
     */
    CREATE_CON_NULL(49, "建群生成会话对象为空"),
    /**
     * 标签上传字段为空
     */
    UPLOAD_LABEL_INPUT_NULL(50, "标签上传参数为空"),
    /**
     * 联系人已经在群内了
     */
    IS_IN_ROOM(51, "联系人已经在群内了"),
    /**
     * 添加单边好友请求参数为空
     */
    ADD_UNILATERAL_FRIEND_NULL(52, "添加单边好友请求参数为空"),
    /**
     * 任务过期
     */
    TASK_EXPIRED(53, "任务过期"),
    /**
     * 无法@自己
     */
    CAN_NOT_AT_YOURSELF(54, "无法@自己"),
    /**
     * 解析微信传递的Url失败
     */
    PARSE_WX_URL_ERROR(55, "解析微信传递的Url失败"),
    /**
     * 微信机器人Id错误
     */
    WX_ROBOT_ID_ERROR(56, "微信机器人Id错误"),
    /**
     * 无法通过url获取用户对象
     */
    PARSE_URL_TO_USER_ERROR(57, "无法通过url获取用户对象"),
    /**
     * 接收微信好友请求参数为空
     */
    ACCEPT_FRIEND_REQUEST_FROM_WX(58, "接收微信好友请求参数为空"),
    /**
     * 联系人id为空
     */
    CONTACT_ID_NULL(59, "联系人Id为空"),
    /**
     * 已经是好友了
     */
    IS_CONTACT_ALREADY(60, "已经是好友了"),
    /**
     * 人数小于2
     */
    CREATE_NUM_ERROR(61, "建群人数少于2人"),
    /**
     * 搜索手机号参数为空
     */
    ADD_FRIEND_BY_PHONE_NULL(62, "搜索手机号加好友请求参数为空"),
    /**
     * 手机号码错误
     */
    PHONE_NUM_ERROR(63, "手机号码错误"),
    /**
     * 未找到联系人
     */
    SEARCH_FRIEND_NULL(64, "无法搜索到好友"),
    /**
     * 创建外部群必须要有一个外部联系人
     */
    CREATE_EXTERNAL_ROOM_ERROR(65, "创建外部群必须要有一个外部联系人"),
    /**
     * 备注和描述和原来的一样
     */
    CONTACT_REMARK_ERROR(66, "备注和描述和原来的一样"),
    /**
     * 查询消息数据库错误
     */
    MSG_DB_ERROR(67, "数据库查询该消息错误"),
    /**
     * 企微接口返回异常
     */
    INTERFACE_EXCEPTION(9999, "企微接口返回异常"),
    /**
     * 失败
     */
    FAILED(10000, "失败"),
    /**
     * This semicolon ends the constant list. It is required because fields, a constructor and
     * methods follow.
     */
    ;

    /**
     * Numeric code used as the lookup key. Every constant must carry a distinct value, because the
     * toMap collector below throws IllegalStateException on a duplicate key, and the enum would
     * then fail to initialize.
     */
    private final int value;

    /**
     * Message text returned by getDesc. Unlike value, it may repeat across constants without
     * affecting lookup.
     */
    private final String desc;

    /**
     * Enum constructors are implicitly private. They run while the constants are being created,
     * before MAP is assigned, so code here must not read MAP.
     */
    AndroidErrorCode(final int value, final String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Assigned after all constants exist, because an enum's static fields initialize in textual
     * order after the constant declarations. Keys are boxed codes; for example, key 9999 maps to
     * INTERFACE_EXCEPTION and key 0 maps to SUCCESS.
     */
    private static final Map<Integer, AndroidErrorCode> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(AndroidErrorCode::getValue, Function.identity()));

    /**
     * Returns the code that MAP is keyed by, so getByCode(c.getValue()) gives back c for every
     * constant c.
     */
    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Autoboxes the code and looks it up in MAP. A code with no constant, such as 68 or -1, yields
     * null rather than an exception, so callers must check for null before calling getDesc on the
     * result.
     */
    public static AndroidErrorCode getByCode(final int code) {
        return MAP.get(code);
    }
}

/*
 * Identifies each kind of export or update task by a numeric code, a key string and a display
 * label. The static block indexes every constant by its code into cache once the constants exist.
 * The get method then turns a stored code back into its constant.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 导出类型
 **/
public enum ExportTaskType {

    /**
     * Each constant carries a numeric code, an English key and a Chinese label; codes run 1 to 20
     * with no gaps.
     */
    CONTACT(1, "contactExport", "微信客户导出"),

    GLOBAL(2, "globalExport", "全局客户导出"),

    ORDER_EXPORT(3, "orderExport", "订单导出"),

    DEPT(4, "deptExport", "部门客户导出"),

    WECHAT_MSG(5, "wechatMsgExport", "企微聊天导出"),

    SPREAD_CODE(6, "spreadCodeExport", "推广码导出"),

    CUSTOMER_UPDATE(7, "customerUpdate", "客户更新"),

    MARKETING_PLAN(8, "marketingPlanExport", "渠道活码导出"),

    MARKETING_ADD_FRIEND(9, "marketingPlanAddFriendExport", "渠道活码添加好友导出"),

    PAY_RECORD(10, "payRecordExport", "回款单导出"),

    PAY_RECORD_REPORT(11, "payRecordReportExport", "回款单报表导出"),

    TUITION_REPORT(12, "tuitionReportExport", "学费报表导出"),

    TRADE_ORDER(13, "tradeOrderExport", "交易订单导出"),

    DORM_BED(14, "dormBedExport", "床铺导出"),

    DORM_ROOM(15, "dormRoomExport", "房间导出"),

    DORM_STUDENT(16, "dormStudentExport", "住宿学员导出"),

    DORM_CHECKOUT_TASK(17, "dormCheckoutTaskExport", "退房任务导出"),

    DORM_CLEAN_TASK(18, "dormCleanTaskExport", "打扫任务导出"),

    DORM_MAINTAIN_TASK(19, "dormMaintainTaskExport", "维修任务导出"),

    WANG_SHANG_TRADE_REPORT(20, "wangShangTradeReportExport", "网商银行交易明细导出"),

    ;

    private final int value;

    private final String desc;

    /**
     * Display label returned by getCNDesc, while desc holds the key string.
     */
    private final String cNDesc;

    ExportTaskType(int value, String desc, String cNDesc) {
        this.value = value;
        this.desc = desc;
        this.cNDesc = cNDesc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getCNDesc() {
        return cNDesc;
    }

    /**
     * A plain HashMap written only during class initialization and only read afterwards. The put
     * call silently replaces an earlier constant with the same code, so each new code must stay
     * unique.
     */
    private static final Map<Integer, ExportTaskType> cache = new HashMap<>();

    static {
        for (ExportTaskType item : ExportTaskType.values()) {
            cache.put(item.getValue(), item);
        }
    }

    /**
     * Takes an Integer, so a null argument reaches HashMap.get and yields null, as does any code
     * outside 1 to 20.
     */
    public static ExportTaskType get(final Integer value) {
        return cache.get(value);
    }

}

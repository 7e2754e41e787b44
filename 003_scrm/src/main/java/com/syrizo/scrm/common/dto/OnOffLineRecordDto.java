package com.syrizo.scrm.common.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class OnOffLineRecordDto implements Serializable {
    private static final long serialVersionUID = -4180238885547231737L;

    Long bizId;
    String corpId;
    String weworkId;
    /**
     * Primitive int defaults to 0, which is neither online (1) nor offline (2).
     */
    int type; // 1上线 / 2 下线
    Date time;
    /**
     * 是否是人为操作打开 下线
     * null == 无地方使用
     * 1 换绑 的点击。暂停码
     * 2 定时打开分发，打开时关闭分发任务 的点击
     */
    Integer reasonType;
    String reasonStr;

}

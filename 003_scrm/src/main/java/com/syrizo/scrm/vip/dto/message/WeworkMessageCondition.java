/*
 * Paging condition for one conversation's messages: an optional time boundary, a direction flag
 * and a count.
 */
package com.syrizo.scrm.vip.dto.message;

import java.util.Date;

import lombok.Data;

/**
 * 按会话翻页查询消息的条件
 */
@Data
public class WeworkMessageCondition {
    private String corpId;
    private String weworkId;
    private String conId;
    /** 以此时间为界翻页，为空时取最新的消息 */
    private Date sendTime;
    /** true：取sendTime之后的消息，false：取之前的消息 */
    private Boolean direction;
    /** 条数 */
    private Integer count;
}

/*
 * Maps one row of chat_room_data_statistic_record: a group owner's customer-group figures for one
 * statistic date, covering group counts, member counts, message total and red-packet figures.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 群主每日的客户群统计；红包金额为分的 100 倍
 */
@Table(name = "chat_room_data_statistic_record")
@Getter
@Setter
public class ChatRoomDataStatisticRecord {
    /**
     * Identity generation means the database assigns id on insert; leave it null on new rows.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * num is a separate String key from the numeric id.
     */
    private String num;

    private Long bizId;

    /**
     * Year, month and week are stored as their own columns beside statisticDate, so rows can be
     * filtered by period without date functions.
     */
    private Integer year;

    private Integer month;

    private Integer week;

    private Date statisticDate;

    /**
     * The owner is stored by userid, not by member number.
     */
    private String weworkUserId;

    private Integer total;

    private Integer newCount;

    private Integer hasMsgCount;

    private Integer memberTotal;

    private Integer newMemberCount;

    private Integer memberHasMsgCount;

    private Integer msgTotal;

    private Integer redPacketCount;

    /**
     * The amount is a Long while the counts above are Integer, giving room for large summed
     * amounts.
     */
    private Long redPacketTotalAmount;

    private Date createTime;

    private Date updateTime;
}

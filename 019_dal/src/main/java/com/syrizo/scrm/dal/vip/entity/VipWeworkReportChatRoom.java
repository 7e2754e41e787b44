/*
 * Entity for vip_wework_report_chat_room that maps only its generated id, so generic CRUD touches
 * no other column.
 */
package com.syrizo.scrm.dal.vip.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * VIP 上报的群聊
 */
@Table(name = "vip_wework_report_chat_room")
@Getter
@Setter
public class VipWeworkReportChatRoom {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}

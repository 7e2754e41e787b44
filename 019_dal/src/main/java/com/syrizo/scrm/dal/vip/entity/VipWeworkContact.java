/*
 * Entity for vip_wework_contact that maps only its generated id, so generic tk.mybatis CRUD reads
 * and writes no other column.
 */
package com.syrizo.scrm.dal.vip.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * VIP 上报的联系人
 */
@Table(name = "vip_wework_contact")
@Getter
@Setter
public class VipWeworkContact {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}

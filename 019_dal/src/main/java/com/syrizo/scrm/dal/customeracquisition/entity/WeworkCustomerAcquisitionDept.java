/*
 * Maps one department in a link's scope, keyed by both the creation and the specific link. The
 * dept mapper's list and map queries read these rows; batchInsert and batchDel write them.
 */
package com.syrizo.scrm.dal.customeracquisition.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 获客链接范围内的部门
 */
@Table(name = "wework_customer_acquisition_dept")
@Getter
@Setter
@ToString
public class WeworkCustomerAcquisitionDept {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long customerAcquisitionId;

    private Long customerAcquisitionLinkId;

    /**
     * Integer id, unlike member scope, which stores string userids; the mapper's per-link map
     * returns this column as List<Integer>.
     */
    private Integer weworkDepartmentId;

    /**
     * batchDel sets this flag instead of removing the row.
     */
    private Integer isDeleted;

    private Long createBy;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;
}

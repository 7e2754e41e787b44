/*
 * Serializable before and after values of remark name, remark mobiles, description and region,
 * each old field paired with its new one.
 */
package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 客户基础信息变更前后
 */
@Data
public class CustomerBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String oldRemarkName;

    private String newRemarkName;

    private List<String> oldRemarkMobiles;

    private List<String> newRemarkMobiles;

    private String oldDescription;

    private String newDescription;

    private String oldRegion;

    private String newRegion;
}

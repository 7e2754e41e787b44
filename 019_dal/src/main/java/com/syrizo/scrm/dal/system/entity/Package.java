/*
 * Maps one row of package, a plan belonging to a subsystem (systemId). PackageMenuMapper resolves
 * which menu codes a plan includes.
 */
package com.syrizo.scrm.dal.system.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 套餐
 */
@Table(name = "package")
@Getter
@Setter
public class Package {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 子系统id，见 SystemTypeEnum */
    private Long systemId;

    private String name;

    private Integer isAppPkg;
}

/*
 * Maps one row of package_menu, which pairs a plan (packageId) with one menu code, so a plan with
 * several menus has several rows.
 */
package com.syrizo.scrm.dal.system.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 套餐包含的菜单
 */
@Table(name = "package_menu")
@Getter
@Setter
public class PackageMenu {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long packageId;

    private String menuCode;
}

/*
 * Maps one row of version_menu, which pairs a version (versionId) with one menu code, so a version
 * with several menus has several rows.
 */
package com.syrizo.scrm.dal.system.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 版本包含的菜单
 */
@Table(name = "version_menu")
@Getter
@Setter
public class VersionMenu {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long versionId;

    private String menuCode;
}

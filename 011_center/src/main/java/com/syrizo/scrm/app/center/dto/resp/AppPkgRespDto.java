/*
 * Package row offered when linking an app, with flags for app-package membership and
 * selectability.
 */
package com.syrizo.scrm.app.center.dto.resp;

import lombok.Data;

/**
 * 可关联到应用的套餐
 */
@Data
public class AppPkgRespDto {

    private Long id;

    private String name;

    private Integer isAppPkg;

    /** 1 可选，0 已被应用关联 */
    private Integer enableSelect;
}

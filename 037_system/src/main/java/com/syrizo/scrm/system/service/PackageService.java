package com.syrizo.scrm.system.service;

import com.syrizo.scrm.system.dto.response.PackageMenuRespDto;

import java.util.List;

/**
 * 套餐(功能集)
 */
public interface PackageService {

    /** 一批套餐包含的菜单 */
    PackageMenuRespDto packageMenuInfo(List<Long> pkgIds);
}

/*
 * Gathers the menu codes of a batch of packages into one PackageMenuRespDto. It queries
 * PackageMenuMapper only when ids are given.
 */
package com.syrizo.scrm.system.service.impl;

import com.syrizo.scrm.dal.system.mapper.PackageMenuMapper;
import com.syrizo.scrm.system.dto.response.PackageMenuRespDto;
import com.syrizo.scrm.system.service.PackageService;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackageServiceImpl implements PackageService {

    private static final Logger log = LoggerFactory.getLogger(PackageServiceImpl.class);

    @Autowired
    private PackageMenuMapper packageMenuMapper;

    @Override
    public PackageMenuRespDto packageMenuInfo(List<Long> pkgIds) {
        log.info("packageMenuInfo, pkgIds:{}", pkgIds);
        PackageMenuRespDto respDto = new PackageMenuRespDto();
        // Starting from an empty HashSet means menuCodes is never null in the response, even when
        // pkgIds is null or empty.
        respDto.setMenuCodes(new HashSet<>());
        if (CollectionUtils.isNotEmpty(pkgIds)) {
            // Adding into the set drops codes shared by several packages: if two packages both
            // grant one menu, that code appears once.
            respDto.getMenuCodes().addAll(packageMenuMapper.queryMenuCodesByPackageIds(pkgIds));
        }
        return respDto;
    }
}

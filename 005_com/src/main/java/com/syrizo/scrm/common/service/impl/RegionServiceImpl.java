/*
 * Links organization (department) nodes to region records that hold a name, region, longitude and
 * latitude, scoped to the corp of the user from LoginUtils. setRegion saves a RegionInfo found by
 * corp and region and points the organization at it. getRegion follows the organization's
 * regionInfoId to read that record back. delRegion only clears the link and leaves the RegionInfo
 * row in place. All three first load the organization and throw BUSINESS_ERROR when it is missing,
 * belongs to another corp, or is flagged deleted. setRegion is transactional, so its region write
 * and organization update commit or roll back together.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.service.RegionService;
import com.syrizo.scrm.common.service.dto.req.RegionReqDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.region.entity.RegionInfo;
import com.syrizo.scrm.dal.region.mapper.RegionInfoMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;

import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RegionServiceImpl implements RegionService {
    private static final Logger log = LoggerFactory.getLogger(RegionServiceImpl.class);

    @Autowired
    private OrganizationMapper organizationMapper;

    @Resource
    private RegionInfoMapper regionInfoMapper;

    @Override
    @Transactional
    public void setRegion(RegionReqDto params) {
        log.info("set region params: {}", params);
        // A null request is ignored here, while getRegion and delRegion throw PARAM_ERROR for the
        // same input.
        if (params == null) {
            return;
        }
        params.checkParams();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        Long orgId = params.getId();
        Organization organization = organizationMapper.selectByPrimaryKey(orgId);
        // The null test runs first so getCorpId is never called on a missing row, and the corp
        // test stops a caller from changing another corp's department.
        if (organization == null
                || !organization.getCorpId().equals(corpId)
                || organization.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门节点不存在");
        }

        Date curDate = new Date();
        RegionInfo regionInfo = null;
        // The lookup key is the region value within the corp. So if departments 1 and 2 both set
        // region "R", they share one RegionInfo row, and the second call overwrites its name and
        // coordinates for both.
        regionInfo = regionInfoMapper.queryRegionInfoByName(corpId, params.getRegion());
        // Creator fields are set only on a new row, so a reused row keeps its original creator and
        // create time.
        if (regionInfo == null) {
            regionInfo = new RegionInfo();
            regionInfo.setBizId(bizId);
            regionInfo.setCorpId(corpId);
            regionInfo.setCreateBy(userInfo.getId());
            regionInfo.setCreateTime(curDate);
        }

        regionInfo.setLongitude(params.getLongitude());
        regionInfo.setLatitude(params.getLatitude());
        regionInfo.setRegion(params.getRegion());
        regionInfo.setName(params.getName());
        regionInfo.setUpdateBy(userInfo.getId());
        regionInfo.setUpdateTime(curDate);
        // Every save sets isDeleted to 0, so the row is active whether it was new or reused.
        regionInfo.setIsDeleted(0);

        // A null id means the row was built just above rather than loaded, so it is inserted.
        if (regionInfo.getId() != null) {
            regionInfoMapper.updateByPrimaryKeySelective(regionInfo);
        } else {
            regionInfoMapper.insertSelective(regionInfo);
        }

        // 关联关系
        organization.setRegionInfoId(regionInfo.getId());
        organization.setUpdateTime(curDate);
        organization.setUpdateBy(userInfo.getId());
        organizationMapper.updateByPrimaryKeySelective(organization);
    }

    @Override
    public RegionReqDto getRegion(IdDto params) {
        log.info("get region params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        params.validateParams();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Organization organization = organizationMapper.selectByPrimaryKey(
                params.getId());

        if (organization == null
                || !organization.getCorpId().equals(corpId)
                || organization.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门节点不存在");
        }
        // Both a missing link and a link to a missing row give null, not an empty DTO.
        Long regionId = organization.getRegionInfoId();
        RegionReqDto result = new RegionReqDto();
        if (regionId == null) {
            return null;
        }
        RegionInfo regionInfo = regionInfoMapper.selectByPrimaryKey(regionId);
        if (regionInfo == null) {
            return null;
        }
        // The returned id is the organization id from the request, not the RegionInfo id, so the
        // result can be sent back to setRegion as it is.
        result.setId(params.getId());
        result.setLatitude(regionInfo.getLatitude());
        result.setLongitude(regionInfo.getLongitude());
        result.setRegion(regionInfo.getRegion());
        result.setName(regionInfo.getName());
        return result;
    }

    @Override
    @Transactional
    public void delRegion(IdDto params) {
        log.info("get region params: {}", params);
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        params.validateParams();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Organization organization = organizationMapper.selectByPrimaryKey(params.getId());
        if (organization == null
                || !organization.getCorpId().equals(corpId)
                || organization.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "部门节点不存在");
        }
        // 解除关联关系即可
        if (organization.getRegionInfoId() != null) {
            organization.setRegionInfoId(null);
            organizationMapper.updateByPrimaryKey(organization);
        }
    }
}

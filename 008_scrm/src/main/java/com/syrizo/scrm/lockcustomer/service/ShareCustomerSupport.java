/*
 * Stores, reads and checks the customer-sharing setting. addShareCustomer saves the setting's
 * status and JSON config through settingService, then saves detail rows for the listed departments
 * and member numbers under the setting id that comes back, all in one transaction.
 * queryShareCustomer reads the setting, inserting an enabled default the first time none exists,
 * and optionally loads the detail rows into id/name lists. hasShareCustomerPermission builds on
 * queryShareCustomer. It grants access when the setting is enabled and the member is either listed
 * by number or belongs to one of the departments derived from the listed ones.
 */
package com.syrizo.scrm.lockcustomer.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.SettingCustomerDetailService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.req.SettingCustomerConfigDto;
import com.syrizo.scrm.common.service.dto.req.SettingCustomerDetailDto;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.service.dto.req.ShareCustomerConfigDto;
import com.syrizo.scrm.common.service.dto.resp.SettingRespDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.lockcustomer.dto.ShareCustomerReq;
import com.syrizo.scrm.lockcustomer.dto.ShareCustomerResp;
import com.syrizo.scrm.wework.department.service.DepartmentService;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ShareCustomerSupport {

    private static final Logger            log = LoggerFactory.getLogger(ShareCustomerSupport.class);

    @Autowired
    private SettingCustomerDetailService settingCustomerDetailService;

    @Autowired
    private SettingService               settingService;

    @Autowired
    private DepartmentService            departmentService;

    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;


    /**
     * rollbackFor Exception makes checked exceptions roll back too, so the setting row is not kept
     * if writing the details fails.
     */
    @Transactional(rollbackFor = Exception.class)
    public void addShareCustomer(ShareCustomerReq req) {
        req.validateForAdd();
        SettingReqDto settingReq = new SettingReqDto();
        settingReq.setParamName(SettingEnum.SHARE_CUSTOMER.getName());
        settingReq.setStatus(req.getStatus());
        settingReq.setParamValue(JSON.toJSONString(req.getCustomerConfigDto()));
        // The returned setting supplies the id and bizId that every detail row needs. A null
        // result throws, which aborts the transaction.
        SettingRespDto settingRespDto = settingService.modSetting(settingReq);
        if (Objects.isNull(settingRespDto)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新增客资共享异常");
        }
        List<SettingCustomerDetailDto> addDetailParams =
            buildAddSettingDetailsParam(settingRespDto, req);
        SettingCustomerConfigDto detailReq = new SettingCustomerConfigDto();
        detailReq.setDtos(addDetailParams);
        detailReq.setSettingId(settingRespDto.getSettingId());
        detailReq.setBizId(settingRespDto.getBizId());
        // The whole list built from the request is passed at once. The list is empty when the
        // request names no departments or members.
        settingCustomerDetailService.butchModCustomerDetail(detailReq);

    }

    /**
     * 判断是否有共享客资权限
     */
    public ShareCustomerResp hasShareCustomerPermission(ShareCustomerReq req) {
        // The type and the no-names flag are forced before validation, overriding whatever the
        // caller set. Names are not needed because only ids are compared.
        req.setType(SettingEnum.SHARE_CUSTOMER);
        req.setFillUserOrDepName(YnEnum.NO.getValue());
        req.validateForPermission();
        ShareCustomerResp shareCustomerDetails = queryShareCustomer(req);
        ShareCustomerResp resp = new ShareCustomerResp();
        resp.setHasPermission(YnEnum.NO.getValue());
        // Any status other than YES denies access. That includes the null status of the empty
        // response returned when no setting could be made.
        if (!YnEnum.YES.getValue().equals(shareCustomerDetails.getStatus())) {
            return resp;
        }
        // 配置有没有个人
        List<IdName<String>> weworkUserNums = shareCustomerDetails.getWeworkUserNums();
        if (CollectionUtils.isNotEmpty(weworkUserNums)) {
            for (IdName<String> weworkUserNum : weworkUserNums) {
                // A direct match on member number grants access at once, with no department
                // lookup.
                if (StringUtils.equals(weworkUserNum.getId(), req.getWeworkUserNum())) {
                    // 有，那就有权限
                    resp.setHasPermission(YnEnum.YES.getValue());
                    return resp;
                }
            }
        }
        // 不存在就往下走
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(req.getWeworkUserNum());
        if (Objects.isNull(weworkUser)) {
            return resp;
        }
        // 配置有没有部门
        List<WeworkDepartmentUser> weworkDepartmentUsers = weworkDepartmentUserMapper
            .selectExistDepartmentUser(weworkUser.getCorpId(), weworkUser.getWeworkUserId());
        // These are the departments the member currently belongs to. If there are none, a
        // department rule can never match.
        Set<Integer> currentUserDeptIds = weworkDepartmentUsers.stream()
            .map(WeworkDepartmentUser::getDepartmentId)
            .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(currentUserDeptIds)) {
            return resp;
        }
        List<IdName<Long>> weworkDepIds = shareCustomerDetails.getWeworkDepIds();
        if (CollectionUtils.isNotEmpty(weworkDepIds)) {
            // Configured ids are Long, while department sets hold Integer, so each id is narrowed
            // with intValue.
            Set<Integer> depIds = weworkDepIds.stream()
                .map(item -> item.getId().intValue())
                .collect(Collectors.toSet());
            // 得到所有子部门
            Set<Integer> allChildDepIds =
                departmentService.getAllFlatDepartment(weworkUser.getCorpId(), depIds, true);
            // retainAll runs on a copy, so the set returned by departmentService is left
            // unchanged. Example: configured {10} flattens to {10, 11, 12}, and a member in {12,
            // 40} leaves {12}, which grants access.
            Set<Integer> wrapperAllDepIds = Sets.newHashSet(allChildDepIds);
            // 得到交集
            wrapperAllDepIds.retainAll(currentUserDeptIds);
            // 交集不为空说明有权限
            if (CollectionUtils.isNotEmpty(wrapperAllDepIds)) {
                resp.setHasPermission(YnEnum.YES.getValue());
                return resp;
            }
        }
        return resp;
    }

    public ShareCustomerResp queryShareCustomer(ShareCustomerReq req) {
        req.validateForQuery();
        // If this type has no settings on the first read, a default is inserted and used as the
        // single setting.
        List<SettingRespDto> respDtos = settingService.settingDetails(req.getType());
        if (CollectionUtils.isEmpty(respDtos)) {
            // 数据库里没有默认配置，初始化一个默认配置
            SettingRespDto settingRespDto = initDefaultShareCustomerConfig();
            if (settingRespDto == null) {
                log.info("queryShareCustomer, settingRespDto is null");
                return new ShareCustomerResp();
            }
            respDtos = Lists.newArrayList(settingRespDto);
        }
        if (CollectionUtils.isEmpty(respDtos)) {
            log.info("queryShareCustomer, respDtos is null");
            return new ShareCustomerResp();
        }
        // More than one setting row is logged as an error, but the first row is still used.
        if (respDtos.size() > 1) {
            log.error("当前配置最多只能有一个，数据异常，请检查 type:{} req:{}", req.getType(),
                JSON.toJSONString(req));
        }
        SettingRespDto settingRespDto = respDtos.get(0);
        SettingCustomerDetailDto detailDto = new SettingCustomerDetailDto();
        detailDto.setSettingId(settingRespDto.getSettingId());
        detailDto.setSettingEnum(req.getType());
        // bizId comes from the logged-in user, not from the setting row.
        detailDto.setBizId(LoginUtils.getCurrentUserBizId());
        List<SettingCustomerDetailDto> customerDetail = null;
        // When onlyShowConfigDetail is YES, the detail rows are not loaded, and the response holds
        // only the status and config.
        if (!YnEnum.YES.getValue().equals(req.getOnlyShowConfigDetail())) {
            customerDetail =
                    settingCustomerDetailService.getCustomerDetail(detailDto, req.getFillUserOrDepName());
        }
        ShareCustomerResp resp = buildResp(settingRespDto, customerDetail);
        log.info("queryShareCustomer param:{}; result:{}", JSON.toJSONString(req),
            JSON.toJSONString(resp));
        return resp;
    }

    /**
     * paramValue is parsed back into ShareCustomerConfigDto. A detail row joins the department
     * list when its department id is non-null and the member list when its number is non-blank, so
     * a row with both appears in both.
     */
    private ShareCustomerResp buildResp(SettingRespDto settingRespDto,
                                        List<SettingCustomerDetailDto> customerDetail) {
        ShareCustomerResp resp = new ShareCustomerResp();
        resp.setStatus(settingRespDto.getStatus());
        resp.setCustomerConfigDto(JSON.parseObject(settingRespDto.getParamValue(),
            ShareCustomerConfigDto.class));
        if (CollectionUtils.isEmpty(customerDetail)) {
            return resp;
        }
        List<IdName<Long>> depList = customerDetail.stream().filter(item -> Objects.nonNull(item.getWeworkDepartmentId())).map(item->{
            IdName<Long> idName = new IdName<>();
            idName.setId(item.getWeworkDepartmentId());
            idName.setName(item.getWeworkDepartmentName());
            return idName;
        }).collect(Collectors.toList());
        List<IdName<String>> weworkNumList = customerDetail.stream().filter(item-> StringUtils.isNotBlank(item.getWeworkUserNum())).map(item->{
            IdName<String> idName = new IdName<>();
            idName.setId(item.getWeworkUserNum());
            idName.setName(item.getWeworkUserName());
            return idName;
        }).collect(Collectors.toList());
        resp.setWeworkDepIds(depList);
        resp.setWeworkUserNums(weworkNumList);
        return resp;
    }

    /**
     * One detail entry is made per department id and one per member number. Each carries the
     * setting id, the bizId and an enum found again from the stored parameter name. A null request
     * yields an empty list.
     */
    private List<SettingCustomerDetailDto> buildAddSettingDetailsParam(SettingRespDto settingRespDto,
                                                                       ShareCustomerReq req) {
        if (Objects.isNull(req)) {
            return Lists.newArrayList();
        }
        List<SettingCustomerDetailDto> param = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(req.getWeworkDepIds())) {
            List<SettingCustomerDetailDto> depParam = req.getWeworkDepIds().stream().map(item -> {
                SettingCustomerDetailDto detailDto = new SettingCustomerDetailDto();
                detailDto.setSettingEnum(SettingEnum.getEnum(settingRespDto.getParamName()));
                detailDto.setSettingId(settingRespDto.getSettingId());
                detailDto.setBizId(settingRespDto.getBizId());
                detailDto.setWeworkDepartmentId(item);
                return detailDto;
            }).collect(Collectors.toList());
            param.addAll(depParam);
        }
        if (CollectionUtils.isNotEmpty(req.getWeworkUserNums())) {
            List<SettingCustomerDetailDto> userNumParam =
                req.getWeworkUserNums().stream().map(item -> {
                    SettingCustomerDetailDto detailDto = new SettingCustomerDetailDto();
                    detailDto.setSettingEnum(SettingEnum.getEnum(settingRespDto.getParamName()));
                    detailDto.setSettingId(settingRespDto.getSettingId());
                    detailDto.setBizId(settingRespDto.getBizId());
                    detailDto.setWeworkUserNum(item);
                    return detailDto;
                }).collect(Collectors.toList());
            param.addAll(userNumParam);
        }
        return param;
    }

    /**
     * The default is enabled and shares remark, description and mobile (1) but not stage or tag
     * (0). A null save is logged and returned, and queryShareCustomer then answers with an empty
     * response.
     */
    private SettingRespDto initDefaultShareCustomerConfig() {
        // 数据库设置
        SettingReqDto settingReq = new SettingReqDto();
        settingReq.setParamName(SettingEnum.SHARE_CUSTOMER.getName());
        settingReq.setStatus(YnEnum.YES.getValue());
        ShareCustomerConfigDto customerConfigDto = new ShareCustomerConfigDto();
        customerConfigDto.setShareCusRemark(1);
        customerConfigDto.setShareCusDesc(1);
        customerConfigDto.setShareCusMobile(1);
        customerConfigDto.setShareCusStage(0);
        customerConfigDto.setShareCusTag(0);
        settingReq.setParamValue(JSON.toJSONString(customerConfigDto));
        SettingRespDto settingRespDto = settingService.modSetting(settingReq);
        if (settingRespDto == null) {
            log.warn("initDefaultShareCustomerConfig fail, settingReq:{}", settingReq);
        }
        return settingRespDto;
    }


}

/*
 * Answers lookups about business customers for other modules. Id, number and corp id are
 * translated through BusinessCustomerMapper, and each record found becomes a BizSimpleDto. Its
 * trade and CRM flags come from parsing the record's comma-separated package id string and asking
 * PackageMapper which system ids those packages cover. isOpenCrm repeats that parsing for one biz,
 * getNetSchoolAppResp reads an app binding's JSON config, and isOpenSyncTag reads a setting. The
 * main biz id and the two exclusion lists are injected from properties and handed back by their
 * getters.
 */
package com.syrizo.scrm.biz.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.service.dto.resp.NetSchoolAppResp;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomerCriteria;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ScrmBizServiceImpl implements ScrmBizService {

    private static final Logger log = LoggerFactory.getLogger(ScrmBizServiceImpl.class);

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private PackageMapper packageMapper;

    @Autowired
    private AppBindingsMapper appBindingsMapper;

    @Autowired
    private SettingService settingService;

    /**
     * Read from main.biz.id; isMainBiz compares against it, and getNetSchoolAppResp reads the
     * binding of this biz whatever id it is given.
     */
    @Value("${main.biz.id}")
    private Long mainBizId;

    /**
     * Bound from exclude.biz.ids; excludeBizIds returns this list object itself rather than a
     * copy.
     */
    @Value("${exclude.biz.ids}")
    private List<Long> excludeBizIds;

    /**
     * Bound from exclude.biz.corpIds and handed out by excludeCorpIds in the same way.
     */
    @Value("${exclude.biz.corpIds}")
    private List<String> excludeBizCorpIds;

    @Override
    public String getBizNumByCorpId(String corpId) {
        log.info("getBizNumByCorpId, corpId:{}", corpId);
        return businessCustomerMapper.getNumByCorpId(corpId);
    }

    @Override
    public String getCorpIdByNum(String num) {
        log.info("getCorpIdByNum,num:{}", num);
        return businessCustomerMapper.getCorpIdByNum(num);
    }

    @Override
    public List<String> getAllCorpIds() {
        return businessCustomerMapper.getAllCorpIds();
    }

    @Override
    public List<BizSimpleDto> getAll() {
        BusinessCustomerCriteria criteria = new BusinessCustomerCriteria();
        // Only rows whose is-deleted flag is 0 are fetched, so deleted customers never reach the
        // result.
        criteria.createCriteria().andIsDeletedEqualTo((byte) 0);
        List<BusinessCustomer> list = businessCustomerMapper.selectByExample(criteria);
        // An empty query yields the immutable Collections.emptyList rather than a fresh ArrayList.
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        } else {
            List<BizSimpleDto> result = new ArrayList<>();
            for (BusinessCustomer it : list) {
                result.add(newBizSimpleDto(it));
            }
            return result;
        }
    }

    @Override
    public BizSimpleDto getById(Long id) {
        log.info("get by id={}", id);
        // A null id returns before the mapper is called; an id with no row also yields null,
        // because newBizSimpleDto maps a null entity to null.
        if (id == null) {
            return null;
        }
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(id);

        return newBizSimpleDto(businessCustomer);
    }

    @Override
    public BizSimpleDto getByCorpId(String corpId) {
        log.info("get by corpId={}", corpId);
        if (StringUtils.isBlank(corpId)) {
            return null;
        }
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByCorpId(corpId);

        return newBizSimpleDto(businessCustomer);
    }

    /**
     * 判断是否开通crm系统
     */
    @Override
    public Boolean isOpenCrm(Long bizId) {
        // Zero and negative ids count as not opened without any query.
        if(bizId == null || bizId <= 0) {
            return false;
        }

        String pkgIdsStr = businessCustomerMapper.getPkgIdsById(bizId);

        if(StringUtils.isBlank(pkgIdsStr)) {
            return false;
        }

        List<Long> pkgIds = Lists.newArrayList();
        // StringUtils.split drops empty tokens, so "3,,5" gives 3 and 5; a token such as "x" or "
        // 5" fails Long.parseLong, is logged and skipped, so "3,x" keeps only 3.
        if (StringUtils.isNotBlank(pkgIdsStr)) {
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", bizId, s);
                }
            }
        }

        // If every token failed to parse, no package query is made and the answer is false.
        if(!CollectionUtils.isEmpty(pkgIds)) {
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            for(Long id : systemIds) {
                // Returns on the first CRM system id; other system ids are ignored.
                if(id.intValue() == SystemTypeEnum.CRM.getValue()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public NetSchoolAppResp getNetSchoolAppResp(Long bizId) {
        NetSchoolAppResp netSchoolAppResp = new NetSchoolAppResp();
        // Invocation starts disabled and is switched on only at the end when every requirement
        // holds, so each early return leaves it false.
        netSchoolAppResp.setIsCanInvokeNetSchoolInterface(false);
        // The binding is looked up for mainBizId under a fixed app code, so the bizId argument
        // does not change the result.
        AppBindings appBindings = appBindingsMapper.selectByBizIdAndAppCode(mainBizId, "baijiayunwangxiao");
        if (appBindings == null) {
            // A missing binding is reported as not open.
            netSchoolAppResp.setIsOpen(NumberUtils.INTEGER_ZERO);
            return netSchoolAppResp;
        }
        netSchoolAppResp.setIsOpen(appBindings.getIsOpen());
        // A closed binding or blank config returns with isOpen copied but domain and partner id
        // unset.
        if (NumberUtils.INTEGER_ZERO.equals(appBindings.getIsOpen()) || StringUtils.isBlank(appBindings.getConfigJson())) {
            return netSchoolAppResp;
        }
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = null;
        try {
            // Malformed JSON is logged and leaves jsonNode null, which the next check turns into
            // an early return instead of an exception.
            jsonNode = mapper.readTree(appBindings.getConfigJson());
        } catch (Exception e) {
            log.error("getNetSchoolAppResp bizId:{}解析配置参数发生异常:", mainBizId, e);
        }
        if (Objects.isNull(jsonNode)) {
            return netSchoolAppResp;
        }
        if (Objects.nonNull(jsonNode.get("netSchoolDomain"))) {
            String domain = jsonNode.get("netSchoolDomain").asText();
            if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
                domain = "https://" + domain;
            }
            netSchoolAppResp.setNetSchoolDomain(domain);
        }
        if (Objects.nonNull(jsonNode.get("netSchoolPartnerId"))) {
            netSchoolAppResp.setNetSchoolPartnerId(jsonNode.get("netSchoolPartnerId").asText());
        }
        // Invocation is allowed only when isOpen is exactly 1 and both partner id and domain ended
        // up non-blank; an isOpen of 2, for example, keeps it false.
        if (NumberUtils.INTEGER_ONE.equals(netSchoolAppResp.getIsOpen()) &&
                StringUtils.isNotBlank(netSchoolAppResp.getNetSchoolPartnerId()) &&
                StringUtils.isNotBlank(netSchoolAppResp.getNetSchoolDomain())
        ) {
            netSchoolAppResp.setIsCanInvokeNetSchoolInterface(true);
        }
        return netSchoolAppResp;
    }

    @Override
    public BizSimpleDto getByNum(String num) {
        log.info("get by num={}", num);
        if (StringUtils.isBlank(num)) {
            return null;
        }
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByNum(num);

        return newBizSimpleDto(businessCustomer);
    }

    /**
     * Shared by getAll, getById, getByCorpId and getByNum. A null entity maps to null. Each flag
     * is set to 1 only when a package of that system type is found and otherwise keeps the DTO's
     * default.
     */
    private BizSimpleDto newBizSimpleDto(BusinessCustomer it) {
        if (it == null) {
            return null;
        }
        BizSimpleDto dto = new BizSimpleDto();
        dto.setId(it.getId());
        dto.setNum(it.getNum());
        dto.setCorpId(it.getCorpId());
        dto.setName(it.getName());

        String pkgIdsStr = it.getPkgIds();
        if(StringUtils.isBlank(pkgIdsStr)) {
            return dto;
        }

        List<Long> pkgIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(pkgIdsStr)) {
            // Same parsing as isOpenCrm: for "4,y,7" the ids 4 and 7 are kept and y is logged with
            // this customer's id.
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", it.getId(), s);
                }
            }
        }

        if(CollectionUtils.isNotEmpty(pkgIds)) {
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            // Packages covering both system types set both flags; system ids matching neither type
            // are ignored.
            for(Long id : systemIds) {
                if(id.intValue() == SystemTypeEnum.TRADE.getValue()) {
                    dto.setIsOpenTrade(1);
                } else if(id.intValue() == SystemTypeEnum.CRM.getValue()) {
                    dto.setIsOpenCrm(1);
                }
            }
        }
        return dto;
    }

    /**
     * 判断是否开通标签同步规则
     */
    public Boolean isOpenSyncTag(Long bizId) {
        // A null or empty value or the string "0" means tag sync is off; any other value, such as
        // "1", counts as on.
        String settingValue = settingService.getSettingDetail(bizId, SettingEnum.TAG_SYNC.getName());
        if(StringUtils.isEmpty(settingValue)|| settingValue.equals("0")){
            log.info("contactTagToKafka 企业为开通标签同步， bizId: {}", bizId);
            return false;
        }
        return true;
    }


    @Override
    public Map<Long, String> getCorpIdsByIds(Collection<Long> ids) {
        // Null or empty input returns a new mutable empty map without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMap();
        }

        return businessCustomerMapper.queryCorpIdsByIds(ids);
    }

    @Override
    public Boolean isMainBiz(Long bizId) {
        // Objects.equals compares the Long values, so a null bizId matches only when mainBizId is
        // also null.
        return Objects.equals(bizId, mainBizId);
    }

    /**
     * 需要排除的 biz id
     */
    @Override
    public List<Long> excludeBizIds() {
        return excludeBizIds;
    }

    @Override
    public List<Long> queryAllBizIds() {
        return businessCustomerMapper.queryAllBizIds();
    }

    /**
     * 需要排除的 corpId
     */
    @Override
    public List<String> excludeCorpIds() {
        return excludeBizCorpIds;
    }

    @Override
    public Long getMainBizId() {
        return mainBizId;
    }

}

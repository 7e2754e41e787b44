/*
 * Serves statistics and exports for one dynamic form, identified by its form number. Every query
 * is scoped to the current user's biz id from LoginUtils, and the corp id is used for WeWork
 * contacts and tags. Read paths gather release settings, access logs, submission records and share
 * records through mappers and assemble response DTOs: summary counts with submit ratios, a paged
 * customer list with share owners, tags and submit counts, one customer's submissions, per-share
 * performance, and CRM allocation results. Two export methods stream .xlsx files into the HTTP
 * response: one builds cells with POI from access logs and submissions, the other writes
 * queryCrmAllocList output through EasyExcel. getWebOutputStream sets the download headers and
 * runs before either export writes bytes.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmProductLineService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.lang.BeanUtil;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.DynamicFormMoment;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.dynamicForm.dto.QueryCustomerParams;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicForm;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormRelease;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormShare;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormSubmit;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormAccessLogMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormGroupMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormReleaseMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormShareMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormSubmitMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormTitleTagMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.dynamicform.dto.CrmConfigDto;
import com.syrizo.scrm.dynamicform.dto.CrmCustomerAllocDto;
import com.syrizo.scrm.dynamicform.dto.CustomerListItemDto;
import com.syrizo.scrm.dynamicform.dto.DynamicValueDto;
import com.syrizo.scrm.dynamicform.dto.FormEleDto;
import com.syrizo.scrm.dynamicform.dto.FormStatisticDto;
import com.syrizo.scrm.dynamicform.dto.QueryCustomerListDto;
import com.syrizo.scrm.dynamicform.dto.QuerySubmitListDto;
import com.syrizo.scrm.dynamicform.dto.ShareListItemDto;
import com.syrizo.scrm.dynamicform.dto.StatisticInfoDto;
import com.syrizo.scrm.dynamicform.dto.SubmitDataDto;
import com.syrizo.scrm.dynamicform.dto.SubmitListItemDto;
import com.syrizo.scrm.dynamicform.service.DynamicFormService;
import com.syrizo.scrm.dynamicform.service.FormStatisticService;
import com.syrizo.scrm.system.service.UserService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.json.JacksonJsonParser;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 表单统计
 * </p>
 */
@Service
public class FormStatisticServiceImpl implements FormStatisticService {
    /**
     * Used for request tracing and for errors that the export and parsing paths catch and log
     * instead of rethrowing.
     */
    private final static Logger log = LoggerFactory.getLogger(FormStatisticServiceImpl.class);

    @Resource
    private DynamicFormMapper dynamicFormMapper;
    @Resource
    private DynamicFormReleaseMapper dynamicFormReleaseMapper;
    /**
     * Source of every count, customer list and per-visit record here; an access log row stands for
     * one opening of the form and carries its number, visitor details and tag ids.
     */
    @Resource
    private DynamicFormAccessLogMapper dynamicFormAccessLogMapper;
    @Resource
    private DynamicFormGroupMapper dynamicFormGroupMapper;
    /**
     * Share records link a share number to the user who forwarded the form; customerList and
     * shareList resolve names and counts through them.
     */
    @Resource
    private DynamicFormShareMapper dynamicFormShareMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private DynamicFormService dynamicFormService;
    @Resource
    private WeworkTagMapper weworkTagMapper;
    /**
     * Submission rows hold one form field each: a form key and a JSON value whose "val" entry is
     * the answer, linked to an access log by its number.
     */
    @Resource
    private DynamicFormSubmitMapper dynamicFormSubmitMapper;
    @Resource
    private DynamicFormTitleTagMapper dynamicFormTitleTagMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private CrmLeadsService crmLeadsService;
    @Autowired
    private CrmProductLineService crmProductLineService;
    @Autowired
    private ScrmBizService scrmBizService;

    /**
     * Returns null when the form has no release record for this biz, so callers must handle a
     * missing result. Otherwise it combines today's and all-time open and submit counts, the
     * submit ratios, creator and group names, and the release settings for deadline, tags and
     * redirect.
     */
    @Override
    public StatisticInfoDto info(BaseDto params) {
        log.info("dynamic form statistic params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");
        DynamicFormRelease formRelease = new DynamicFormRelease();
        formRelease.setBizId(userInfo.getBizId());
        formRelease.setDynamicFormNum(params.getId());
        formRelease = dynamicFormReleaseMapper.selectOne(formRelease);
        if (formRelease == null) {
            return null;
        }
        StatisticInfoDto result = new StatisticInfoDto();

        // 今日数据
        Date todayStart = DateUtil.getTodayStartTime();
        Date todayEnd = DateUtil.getTodayEndTime();
        // Today's window comes from DateUtil's day start and end; the same two mapper calls are
        // repeated below with null bounds for the all-time totals.
        int todayOpenCount = dynamicFormAccessLogMapper.queryOpenCount(userInfo.getBizId(), params.getId(), todayStart, todayEnd);
        int todaySubmitCount = dynamicFormAccessLogMapper.querySubmitCount(userInfo.getBizId(), params.getId(), todayStart, todayEnd);
        // The fallback string keeps two decimals, while computed ratios drop trailing zeros: 1
        // submit of 2 opens formats as "50%", 1 of 3 as "33.33%", 3 of 8 as "37.5%".
        String todaySubmitPercent = "0.00%";
        // A percent formatter multiplies by 100 and appends the percent sign using the default
        // locale; at most two fraction digits are kept, so 2 of 3 rounds to "66.67%".
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        // Checking the open count avoids dividing by zero; a zero submit count would only print
        // "0%", so the fixed fallback is kept instead.
        if (todayOpenCount != 0 && todaySubmitCount != 0) {
            // Multiplying by 1.0 forces floating-point division; plain int division would give 0
            // for any count below the opens.
            todaySubmitPercent = numberFormat.format(todaySubmitCount * 1.0 / todayOpenCount);
        }
        // 历史数据
        int openCount = dynamicFormAccessLogMapper.queryOpenCount(userInfo.getBizId(), params.getId(), null, null);
        int submitCount = dynamicFormAccessLogMapper.querySubmitCount(userInfo.getBizId(), params.getId(), null, null);
        String submitPercent = "0.00%";
        if (openCount != 0 && submitCount != 0) {
            submitPercent = numberFormat.format(submitCount * 1.0 / openCount);
        }

        result.setId(formRelease.getDynamicFormNum());
        result.setTodayOpenCount(todayOpenCount);
        result.setTodaySubmitCount(todaySubmitCount);
        result.setTodaySubmitPercent(todaySubmitPercent);
        result.setOpenCount(openCount);
        result.setSubmitCount(submitCount);
        result.setSubmitPercent(submitPercent);

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(params.getId());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);

        // The creator id is resolved to a display name through a one-element set, so the lookup
        // returns at most this one entry.
        Map<Long, String> userMap = userService.getUserIdAndNameByUserIds(Sets.newHashSet(dynamicForm.getCreateBy()));

        result.setCreateTime(dynamicForm.getCreateTime());
        result.setCreateBy(userMap.get(dynamicForm.getCreateBy()));
        // Only release valid type 1 carries a deadline; for any other type the deadline field
        // stays unset in the response.
        if (formRelease.getValidType() == 1) {
            result.setDeadline(formRelease.getDeadline());
        }

        // The group lookup takes a list, so the single group number is wrapped and its name read
        // back from the returned map.
        Map<String, String> groupMap = dynamicFormGroupMapper.queryGroupNameMap(userInfo.getBizId(), Lists.newArrayList(formRelease.getGroupNum()));
        result.setGroupName(groupMap.get(formRelease.getGroupNum()));

        result.setSubmitLimit(formRelease.getSubmitLimit());
        result.setSendRemind(formRelease.getSendRemind());
        result.setWriteFollow(formRelease.getWriteFollow());
        // Tags are fetched only when attachTag is 1, once for the open-form moment and once for
        // the submit-form moment; otherwise both lists are set empty rather than left null.
        if (formRelease.getAttachTag() == 1) {
            result.setAccessTags(dynamicFormService.getDynamicFormTags(userInfo.getBizId(), formRelease.getDynamicFormNum(), DynamicFormMoment.OPEN_FORM.getValue()));
            result.setSubmitTags(dynamicFormService.getDynamicFormTags(userInfo.getBizId(), formRelease.getDynamicFormNum(), DynamicFormMoment.SUBMIT_FORM.getValue()));
        } else {
            result.setAccessTags(Lists.newArrayList());
            result.setSubmitTags(Lists.newArrayList());
        }
        result.setSkip(formRelease.getSkip());
        // Redirect type, URL and description are copied only when skip is 1, so they stay null for
        // forms that do not redirect.
        if (result.getSkip() == 1) {
            result.setSkipType(formRelease.getSkipType());
            result.setSkipUrl(formRelease.getSkipUrl());
            result.setSkipDesc(formRelease.getSkipDesc());
        }
        return result;
    }

    /**
     * Builds one page of customers who opened the form. The order follows the uniq ids returned by
     * queryCustomerList, and each row is enriched from batch lookups made once for the whole page.
     * Title tags and the last submit time are still queried per customer.
     */
    @Override
    public List<CustomerListItemDto> customerList(QueryCustomerListDto params) {
        log.info("dynamic form customer list params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");
        // BeanUtil.convert copies the filter fields; the form number and biz id are then set
        // explicitly because the request names the form as id.
        QueryCustomerParams queryParams = BeanUtil.convert(params, QueryCustomerParams.class);
        queryParams.setDynamicFormNum(params.getId());
        queryParams.setBizId(userInfo.getBizId());
        // 总数
        PageDto pageDto = params.getPageDto();
        // The total is computed only when a page object is supplied, and it is written back into
        // that same object for the caller.
        if (pageDto != null) {
            int count = dynamicFormAccessLogMapper.queryCustomerCount(queryParams);
            pageDto.setCount(count);
        }
        // 客户标识id列表
        List<String> uniqIds = dynamicFormAccessLogMapper.queryCustomerList(queryParams);
        if (CollectionUtils.isEmpty(uniqIds)) {
            return Lists.newArrayList();
        }

        // 最后一次表单访问日志
        List<DynamicFormAccessLog> list = dynamicFormAccessLogMapper.queryCustomerLastLog(bizId, params.getId(), uniqIds);
        // Each uniq id is expected to appear once in the last-log list, so it is keyed directly;
        // Collectors.toMap throws IllegalStateException on a duplicate key.
        Map<String, DynamicFormAccessLog> accessLogMap = list.stream().collect(Collectors.toMap(DynamicFormAccessLog::getUniqId, Function.identity()));

        // 客户转发链接
        Map<String, List<String>> shareNumsMap = dynamicFormAccessLogMapper.queryCustomerOfShareNums(bizId, params.getId(), uniqIds);
        // 客户提交次数
        Map<String, Integer> submitCountMap = dynamicFormAccessLogMapper.queryCustomerSubmitCount(bizId, params.getId(), uniqIds);
        // 转发记录对应使用者，业务员id
        Map<String, Long> shareUserMap = dynamicFormShareMapper.queryShareUserIdMap(bizId, params.getId());
        Map<Long, String> shareUserNameMap = userService.getUserIdAndNameByUserIds(shareUserMap.values().stream().collect(Collectors.toSet()));

        // Only logs with a non-blank contact id can be matched to WeWork contacts. Visitors
        // without one keep null company name and customer number.
        Set<String> contactIds = list.stream().filter(it -> StringUtils.isNotBlank(it.getContactId())).map(it -> it.getContactId()).collect(Collectors.toSet());
        List<WeworkContact> weworkContacts = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        Map<String, WeworkContact> contactId2Entity = weworkContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, a -> a));
        // 标签id与名称
        Map<String, String> tagDtoMap = getTagMap(userInfo.getCorpId(), list);

        // Capacity is sized from the log list, which holds one entry per uniq id on this page.
        List<CustomerListItemDto> result = Lists.newArrayListWithCapacity(list.size());
        for (String uniqId : uniqIds) {
            DynamicFormAccessLog accessLog = accessLogMap.get(uniqId);
            CustomerListItemDto dto = new CustomerListItemDto();
            dto.setUniqId(uniqId);
            dto.setNickname(accessLog.getNickname());
            dto.setAvatar(accessLog.getAvatar());
            dto.setContactId(accessLog.getContactId());
            dto.setCity(accessLog.getCity());
            dto.setIp(accessLog.getIp());
            if (StringUtils.isNotBlank(dto.getContactId())) {
                WeworkContact weworkContact = contactId2Entity.get(dto.getContactId());
                if (Objects.nonNull(weworkContact)) {
                    dto.setCorpName(weworkContact.getCorpName());
                    dto.setCustomerNum(weworkContact.getCustomerNum());
                }
            }
            List<String> shareNums = shareNumsMap.get(uniqId);
            List<String> shareNames = Lists.newArrayList();
            // Each share number resolves in two steps: share number to user id, then user id to
            // name. A customer reached through two shares gets two names in the same order.
            for (String shareNum : shareNums) {
                String shareName = shareUserNameMap.get(shareUserMap.get(shareNum));
                shareNames.add(shareName);
            }
            dto.setShareNames(shareNames);

            List<String> tagNames = Lists.newArrayList();
            List<String> formTags = getTag(accessLog, tagDtoMap);
            // Title tags come from the answers submitted in this customer's last access log, so
            // tags tied to earlier submissions are not included.
            List<String> formTitleTags = getDynamicFormTitleTag(bizId, corpId, accessLog.getNum(), params.getId());
            log.info("dynamic form customerList formTags :{}, formTitleTags: {}", formTags, formTitleTags);
            // Attached form tags come first and title tags follow; both are appended without
            // removing duplicates between the two lists.
            if (CollectionUtils.isNotEmpty(formTags)) {
                tagNames.addAll(formTags);
            }
            if (CollectionUtils.isNotEmpty(formTitleTags)) {
                tagNames.addAll(formTitleTags);
            }
            dto.setTags(tagNames);

            // Customers absent from the submit-count map count as 0 and get no submit time, which
            // saves one query per customer who never submitted.
            dto.setSubmitCount(submitCountMap.getOrDefault(uniqId, 0));
            if (dto.getSubmitCount() > 0) {
                dto.setSubmitTime(dynamicFormAccessLogMapper.queryCustomerLastSubmitTime(bizId, params.getId(), uniqId));
            }

            result.add(dto);
        }
        return result;
    }

    /**
     * Returns the distinct cities the mapper reports for this form's visitors, dropping null and
     * blank entries so the city filter offers only real values.
     */
    @Override
    public List<String> customerCityList(BaseDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");
        List<String> cityList = dynamicFormAccessLogMapper.queryCustomerCityList(bizId, params.getId());
        return cityList.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * Builds one id-to-name map for the tag ids on all given logs. Both fields hold
     * comma-separated ids, and the set merges repeats: "a,b" and "b,c" give a, b, c. Blank fields
     * add nothing.
     */
    private Map<String, String> getTagMap(String corpId, List<DynamicFormAccessLog> list) {
        Set<String> tagIds = Sets.newHashSet();
        for (DynamicFormAccessLog it : list) {
            String accessTagIds = it.getAccessTagIds();
            String submitTagIds = it.getSubmitTagIds();
            if (StringUtils.isNotBlank(accessTagIds)) {
                tagIds.addAll(Splitter.on(",").splitToList(accessTagIds));
            }
            if (StringUtils.isNotBlank(submitTagIds)) {
                tagIds.addAll(Splitter.on(",").splitToList(submitTagIds));
            }
        }
        // A single lookup for the whole page; getTag later reads from this map instead of querying
        // per row.
        return weworkTagMapper.queryTagIdAndName(corpId, tagIds);
    }

    /**
     * Resolves one log's access and submit tag ids to names using the map built by getTagMap. Ids
     * present in both fields are kept once, and the HashSet gives no fixed order for the names.
     */
    private List<String> getTag(DynamicFormAccessLog accessLog, Map<String, String> tagDtoMap) {
        String accessTagIds = accessLog.getAccessTagIds();
        String submitTagIds = accessLog.getSubmitTagIds();
        Set<String> tagIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(accessTagIds)) {
            tagIds.addAll(Splitter.on(",").splitToList(accessTagIds));
        }
        if (StringUtils.isNotBlank(submitTagIds)) {
            tagIds.addAll(Splitter.on(",").splitToList(submitTagIds));
        }
        List<String> tags = Lists.newArrayList();
        for (String tagId : tagIds) {
            tags.add(tagDtoMap.get(tagId));
        }
        return tags;
    }

    /**
     * Looks up tags tied to the answers submitted in one access log. For each submitted field, the
     * JSON value's val is split into options, the form's title-tag mapping gives tag ids for that
     * key and those options, and the ids are finally turned into WeWork tag names for the corp.
     * Returns an empty list when nothing was submitted or no tag matched.
     */
    private List<String> getDynamicFormTitleTag(Long bizId, String corpId, String accessLogNum, String dynamicNum) {
        log.info("getDynamicFormTitleTag bizId: {}, corpId: {}, accessLogNum: {}, dynamicNum: {}", bizId, corpId, accessLogNum, dynamicNum);
        List<DynamicFormSubmit> submitList = dynamicFormSubmitMapper.querySubmitByAccessNum(bizId, accessLogNum);
        if (CollectionUtils.isEmpty(submitList)) {
            return Collections.emptyList();
        }
        List<String> tagIds = Lists.newArrayList();
        for (DynamicFormSubmit submit : submitList) {
            String key = submit.getFormKey();
            String value = submit.getFormValue();
            log.info("getDynamicFormTitleTag key: {}, value: {}", key, value);
            DynamicValueDto dto = null;
            // A value that is not valid JSON is logged and leaves dto null, so that field adds no
            // options but the loop goes on with the next field.
            try {
                dto = JSON.parseObject(value, DynamicValueDto.class);
            } catch (Exception e) {
                log.error("getDynamicFormTitleTag e", e);
            }
            List<String> titles = Lists.newArrayList();
            if (dto != null) {
                String titleValue = dto.getVal();
                log.info("getDynamicFormTitleTag titleValue: {}", titleValue);
                if (StringUtils.isNotBlank(titleValue)) {
                    // Multi-choice answers are stored comma-separated: "A,B" becomes options A and
                    // B. String.split drops trailing empty parts, so "A," yields only A.
                    if (titleValue.contains(",")) {
                        String[] titleList = titleValue.split(",");
                        titles.addAll(Arrays.asList(titleList));
                    } else {
                        titles.add(titleValue);
                    }
                }
            } else {
                log.info("getDynamicFormTitleTag dto is null");
            }
            log.info("getDynamicFormTitleTag get key: {} titles: {}", key, titles);
            // The query runs for every field, also when titles is empty, and it matches on biz,
            // form number, field key and the option values.
            List<String> tags = dynamicFormTitleTagMapper.queryTagsByTypeAndValues(bizId, dynamicNum, key, titles);
            if (CollectionUtils.isNotEmpty(tags)) {
                tagIds.addAll(tags);
            }
        }
        // Without any matched tag id the corp tag lookup is skipped and an empty list is returned.
        if (CollectionUtils.isEmpty(tagIds)) {
            return Collections.emptyList();
        }

        List<String> tagNames = Lists.newArrayList();
        Map<String, String> tagMaps = weworkTagMapper.queryTagIdAndName(corpId, tagIds);
        log.info("addTitleTagAndAttachTag get tagIds: {}, tagMaps: {}", tagIds, tagMaps);
        // Names are taken from the map entries, so an id that the corp tag table lacks is dropped,
        // and the order follows the map's iteration.
        for (Map.Entry<String, String> entry : tagMaps.entrySet()) {
            String tagId = entry.getKey();
            String tagName = tagMaps.get(tagId);
            tagNames.add(tagName);
        }
        return tagNames;
    }

    /**
     * Lists one customer's submissions on this form. Each access log that submitted becomes an
     * entry with its submit time, fill duration and raw field key/value pairs; the values stay as
     * stored JSON strings.
     */
    @Override
    public List<SubmitListItemDto> submitList(QuerySubmitListDto params) {
        log.info("dynamic form submit list params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getUniqId()), "客户标识id不能为空");

        List<DynamicFormAccessLog> list = dynamicFormAccessLogMapper.queryCustomerOfSubmitLog(userInfo.getBizId(), params.getId(), params.getUniqId());
        List<SubmitListItemDto> result = Lists.newArrayListWithCapacity(list.size());
        for (DynamicFormAccessLog it : list) {
            SubmitListItemDto dto = new SubmitListItemDto();
            dto.setId(it.getNum());
            dto.setSubmitTime(it.getUpdateTime());
            // Duration is the gap between the log's create and update times in whole seconds:
            // created 10:00:00 and updated 10:01:30 gives 90. The update time serves as the submit
            // time here.
            long costTime = (it.getUpdateTime().getTime() - it.getCreateTime().getTime()) / 1000;
            dto.setCostTime(costTime);

            // Submissions are loaded once per access log, so the number of queries grows with the
            // number of submits listed.
            List<DynamicFormSubmit> submitList = dynamicFormSubmitMapper.querySubmitByAccessNum(userInfo.getBizId(), it.getNum());
            List<SubmitDataDto> submitDataDtos = Lists.newArrayList();
            for (DynamicFormSubmit submit : submitList) {
                SubmitDataDto submitDataDto = new SubmitDataDto();
                submitDataDto.setKey(submit.getFormKey());
                submitDataDto.setValue(submit.getFormValue());
                submitDataDtos.add(submitDataDto);
            }
            dto.setSubmitList(submitDataDtos);

            result.add(dto);
        }
        return result;
    }

    /**
     * Lists the shares of this form, optionally filtered by name and paged, with click and submit
     * totals plus distinct-person totals per share. All four counts are loaded in batch for the
     * shares on the page.
     */
    @Override
    public List<ShareListItemDto> shareList(BaseDto params) {
        log.info("dynamic form share list params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");

        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            // The count uses the same biz, form and name filter as the list query, so the page
            // total matches the rows being paged.
            int count = dynamicFormShareMapper.queryShareCount(userInfo.getBizId(), params.getId(), params.getName());
            pageDto.setCount(count);
        }
        List<DynamicFormShare> list = dynamicFormShareMapper.queryShareList(userInfo.getBizId(), params.getId(), params.getName(), pageDto);
        List<ShareListItemDto> result = Lists.newArrayListWithCapacity(list.size());

        Set<Long> userIds = list.stream().map(DynamicFormShare::getUserId).collect(Collectors.toSet());
        // Forwarding users are loaded once for the page and supply the name and avatar of each
        // row.
        Map<Long, User> userMap = userService.queryUserMap(userIds);

        Set<String> shareNums = list.stream().map(DynamicFormShare::getNum).collect(Collectors.toSet());
        // The second argument picks the kind of count: null fills the click maps and 1 fills the
        // submit maps, both for total events and for distinct persons.
        Map<String, Integer> openCountMap = dynamicFormAccessLogMapper.batchQueryCount(userInfo.getBizId(), null, shareNums);
        Map<String, Integer> submitCountMap = dynamicFormAccessLogMapper.batchQueryCount(userInfo.getBizId(), 1, shareNums);
        Map<String, Integer> openPersonCountMap = dynamicFormAccessLogMapper.batchQueryPersonCount(userInfo.getBizId(), null, shareNums);
        Map<String, Integer> submitPersonCountMap = dynamicFormAccessLogMapper.batchQueryPersonCount(userInfo.getBizId(), 1, shareNums);

        for (DynamicFormShare formShare : list) {
            ShareListItemDto dto = new ShareListItemDto();
            User user = userMap.get(formShare.getUserId());
            dto.setName(user.getName());
            dto.setAvatar(user.getAvatar());
            // Shares that no one opened or submitted through are missing from the count maps and
            // show 0.
            dto.setClickCount(openCountMap.getOrDefault(formShare.getNum(), 0));
            dto.setSubmitCount(submitCountMap.getOrDefault(formShare.getNum(), 0));
            dto.setClickPersonCount(openPersonCountMap.getOrDefault(formShare.getNum(), 0));
            dto.setSubmitPersonCount(submitPersonCountMap.getOrDefault(formShare.getNum(), 0));
            result.add(dto);
        }
        return result;
    }

    /**
     * Gives the sidebar counts only: today's and all-time opens and submits, without ratios or
     * release settings. Unlike info, a missing release yields an empty DTO instead of null.
     */
    @Override
    public FormStatisticDto statistic(BaseDto params) {
        log.info("dynamic form sidebar statistic params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");
        DynamicFormRelease formRelease = new DynamicFormRelease();
        formRelease.setBizId(userInfo.getBizId());
        formRelease.setDynamicFormNum(params.getId());
        formRelease = dynamicFormReleaseMapper.selectOne(formRelease);
        if (formRelease == null) {
            return new FormStatisticDto();
        }
        FormStatisticDto result = new FormStatisticDto();
        result.setId(formRelease.getDynamicFormNum());
        // 今日数据
        Date todayStart = DateUtil.getTodayStartTime();
        Date todayEnd = DateUtil.getTodayEndTime();
        int todayOpenCount = dynamicFormAccessLogMapper.queryOpenCount(userInfo.getBizId(), params.getId(), todayStart, todayEnd);
        int todaySubmitCount = dynamicFormAccessLogMapper.querySubmitCount(userInfo.getBizId(), params.getId(), todayStart, todayEnd);
        // 历史数据
        int openCount = dynamicFormAccessLogMapper.queryOpenCount(userInfo.getBizId(), params.getId(), null, null);
        int submitCount = dynamicFormAccessLogMapper.querySubmitCount(userInfo.getBizId(), params.getId(), null, null);

        result.setTodayOpenCount(todayOpenCount);
        result.setTodaySubmitCount(todaySubmitCount);
        result.setOpenCount(openCount);
        result.setSubmitCount(submitCount);
        return result;
    }

    /**
     * Lists submitting customers with their answers and CRM lead allocation. It returns an empty
     * list when the form is missing, lead sync is switched off, the CRM config cannot be parsed,
     * or no matching access log exists.
     */
    @Override
    public List<CrmCustomerAllocDto> queryCrmAllocList(QueryCustomerListDto params) {
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(params.getId());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        if (dynamicForm == null) {
            return Lists.newArrayList();
        }

        // Only an explicit 0 switches sync off; a null switch is treated as on.
        if (dynamicForm.getLeadsSyncSwitch() != null && dynamicForm.getLeadsSyncSwitch() == 0) {
            return Lists.newArrayList();
        }

        QueryCustomerParams queryParams = BeanUtil.convert(params, QueryCustomerParams.class);
        queryParams.setDynamicFormNum(params.getId());
        queryParams.setBizId(userInfo.getBizId());

        String productLineNum = null;
        BizSimpleDto biz = scrmBizService.getById(userInfo.getBizId());
        // Without a stored CRM config, the product line comes from crmProductLineService only when
        // the biz has CRM open (1). Otherwise it stays null.
        if (StringUtils.isBlank(dynamicForm.getCrmConfig())) {
            if (biz.getIsOpenCrm() == 1) {
                productLineNum = crmProductLineService.validateProductLineNum(userInfo.getBizId(), null);
            }
        } else {
            CrmConfigDto crmConfigDto = null;
            try {
                // A stored config that fails to parse is logged; crmConfigDto then stays null and
                // the method returns an empty list below.
                crmConfigDto = JacksonUtil.str2Obj(dynamicForm.getCrmConfig(), CrmConfigDto.class);
            } catch (IOException e) {
                log.error("crmConfigDto json parse error: {}", dynamicForm.getCrmConfig(), e);
            }
            if (crmConfigDto == null) {
                return Lists.newArrayList();
            }
            productLineNum = crmConfigDto.getCrmProductLine();
        }


        // The total is always computed, but it is written back only when the caller sent a page
        // object; exportAlloc sends none.
        int total = dynamicFormAccessLogMapper.formAccessLogCrmAllocCount(queryParams);
        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            pageDto.setCount(total);
        }

        // 表单点击日志
        List<DynamicFormAccessLog> accessLogList = dynamicFormAccessLogMapper.formAccessLogCrmAllocPage(queryParams);
        if (CollectionUtils.isEmpty(accessLogList)) {
            return Lists.newArrayList();
        }

        // Collects the lead numbers stored on the logs so allocation targets can be fetched in one
        // call. The marker "-1" is included here, but it is handled separately when rows are
        // built.
        List<String> leadsNum = accessLogList.stream().filter(it -> StringUtils.isNotBlank(it.getCrmAlloc())).map(it -> it.getCrmAlloc()).collect(Collectors.toList());
        Map<String, String> crmAllocMap = new HashMap<>();
        // Allocation targets are fetched only if there is a lead number and the biz has CRM open;
        // otherwise the map stays empty and allocation text is left null for ordinary lead
        // numbers.
        if (CollectionUtils.isNotEmpty(leadsNum) && biz.getIsOpenCrm() == 1) {
            crmAllocMap = crmLeadsService.getAllocTarget(userInfo.getBizId(), productLineNum, leadsNum);
        }

        // 对应的提交表单记录
        List<DynamicFormSubmit> list = dynamicFormSubmitMapper.querySubmitByFormNum(userInfo.getBizId(), params.getId());
        Map<String, List<DynamicFormSubmit>> formSubmitGroup = list.stream().collect(Collectors.groupingBy(DynamicFormSubmit::getDynamicFormAccessLogNum));

        Set<String> contactIds = accessLogList.stream().filter(it -> StringUtils.isNotBlank(it.getContactId())).map(it -> it.getContactId()).collect(Collectors.toSet());
        List<WeworkContact> weworkContacts = weworkContactMapper.queryWeworkContactList(userInfo.getCorpId(), contactIds);
        Map<String, WeworkContact> contactId2Entity = weworkContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, a -> a));

        List<CrmCustomerAllocDto> result = Lists.newArrayList();
        for (DynamicFormAccessLog accessLog : accessLogList) {
            CrmCustomerAllocDto allocDto = new CrmCustomerAllocDto();
            allocDto.setNickname(accessLog.getNickname());

            if (StringUtils.isNotBlank(accessLog.getContactId())) {
                WeworkContact weworkContact = contactId2Entity.get(accessLog.getContactId());
                if (Objects.nonNull(weworkContact)) {
                    allocDto.setCorpName(weworkContact.getCorpName());
                    allocDto.setCustomerNum(weworkContact.getCustomerNum());
                }
            }

            allocDto.setAvatar(accessLog.getAvatar());
            allocDto.setCity(accessLog.getCity());
            allocDto.setIp(accessLog.getIp());
            allocDto.setContactId(accessLog.getContactId());
            allocDto.setSubmitTime(accessLog.getUpdateTime());

            List<SubmitDataDto> submitList = Lists.newArrayList();
            List<DynamicFormSubmit> formSubmits = formSubmitGroup.get(accessLog.getNum());
            for (DynamicFormSubmit formSubmit : formSubmits) {
                SubmitDataDto dto = new SubmitDataDto();
                dto.setKey(formSubmit.getFormKey());
                // The stored JSON value is reduced to its "val" string, unlike submitList, which
                // returns the raw JSON.
                dto.setValue(JSON.parseObject(formSubmit.getFormValue()).getString("val"));
                submitList.add(dto);
            }
            allocDto.setSubmitList(submitList);

            // "-1" marks a lead that already existed and is shown as a fixed label; any other
            // non-blank value is replaced by its allocation target from the CRM map.
            if (accessLog.getCrmAlloc() != null && accessLog.getCrmAlloc().equals("-1")) {
                allocDto.setCrmAlloc("客户已存在");
            } else if (StringUtils.isNotBlank(accessLog.getCrmAlloc())) {
                allocDto.setCrmAlloc(crmAllocMap.get(accessLog.getCrmAlloc()));
            }
            result.add(allocDto);
        }

        return result;
    }

    /**
     * Streams every submission of the form as an .xlsx download, one row per access log returned
     * for the form. The form must exist; any failure while building or writing the file is logged
     * and not rethrown, so the response may end incomplete.
     */
    @Override
    public void export(String id, HttpServletResponse response) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "表单id不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        DynamicFormSubmit query = new DynamicFormSubmit();
        query.setBizId(userInfo.getBizId());
        query.setDynamicFormNum(id);
        List<DynamicFormSubmit> submitList = dynamicFormSubmitMapper.select(query);
        // Grouping by access log number lets doPrint fetch the answers of each logged visit by its
        // number.
        Map<String, List<DynamicFormSubmit>> submitMap = submitList.stream().collect(Collectors.groupingBy(DynamicFormSubmit::getDynamicFormAccessLogNum));

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(id);
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        if (dynamicForm == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到表单记录");
        }
        List<DynamicFormAccessLog> accessLogList = dynamicFormAccessLogMapper.queryLogListByDynamicFormNum(userInfo.getBizId(), id);

        try {
            // The form structure JSON lists the fields in display order, and that order sets the
            // columns after the two fixed ones.
            List<FormEleDto> formEleDtos = JacksonUtil.str2List(dynamicForm.getFormStruct(), FormEleDto.class);
            String fileName = dynamicForm.getName() + "表单提交内容.xlsx";
            doPrint(response, "表单提交内容", fileName, formEleDtos, submitMap, accessLogList);
        } catch (Exception e) {
            log.error("export dynamic form error: ", e);
        }
    }

    /**
     * Exports the CRM allocation list as an .xlsx file. The columns are customer, city, IP, one
     * column per form field in structure order, submit time and allocation. Data comes from
     * queryCrmAllocList with only the form id set, so no page object or filters are passed.
     */
    @Override
    public void exportAlloc(String id, HttpServletResponse response) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "表单id不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        QueryCustomerListDto params = new QueryCustomerListDto();
        params.setId(id);
        List<CrmCustomerAllocDto> data = queryCrmAllocList(params);

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(id);
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        if (dynamicForm == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到表单记录");
        }
        String fileName = dynamicForm.getName() + "-crm客户分配.xlsx";

        try {
            List<FormEleDto> formEleDtos = JacksonUtil.str2List(dynamicForm.getFormStruct(), FormEleDto.class);

            // Headers are set before EasyExcel writes, because a servlet response ignores header
            // changes once the body has been committed.
            OutputStream fileWriter = getWebOutputStream(response, fileName);

            // Each header is a one-element list, which gives EasyExcel a single header row with
            // one title per column.
            List<List<String>> heads = Lists.newArrayList();
            List<String> head1 = Lists.newArrayList("客户");
            List<String> head2 = Lists.newArrayList("城市");
            List<String> head3 = Lists.newArrayList("ip");
            heads.add(head1);
            heads.add(head2);
            heads.add(head3);
            for (FormEleDto eleDto : formEleDtos) {
                List<String> head = Lists.newArrayList(eleDto.getName());
                heads.add(head);
            }
            List<String> head4 = Lists.newArrayList("提交时间");
            List<String> head5 = Lists.newArrayList("分配情况");
            heads.add(head4);
            heads.add(head5);

            // Stored gender codes 0, 1 and 2 are shown as unknown, male and female; the mapping is
            // applied only to the field whose key is "gender".
            Map<String, String> genderValueMap = Maps.newHashMap();
            genderValueMap.put("0", "未知");
            genderValueMap.put("1", "男");
            genderValueMap.put("2", "女");

            List<List<Object>> table = Lists.newArrayList();
            for (CrmCustomerAllocDto allocDto : data) {
                List<Object> row = Lists.newArrayList();
                row.add(allocDto.getNickname());
                row.add(allocDto.getCity());
                row.add(allocDto.getIp());
                List<SubmitDataDto> submitList = allocDto.getSubmitList();
                // Answers are keyed by field key so each row can be filled in the column order of
                // the form structure; a field the customer left out yields a null cell.
                Map<String, String> eleKeyValMap = new HashMap<>();
                for (SubmitDataDto dataDto : submitList) {
                    eleKeyValMap.put(dataDto.getKey(), dataDto.getValue());
                }

                for (FormEleDto eleDto : formEleDtos) {
                    String value = eleKeyValMap.get(eleDto.getKey());
                    // Any other gender code maps to null and leaves the cell empty.
                    if (eleDto.getKey().equals("gender")){
                        value = genderValueMap.get(value);
                    }
                    row.add(value);
                }
                row.add(DateUtil.dateToDateString(allocDto.getSubmitTime()));
                row.add(allocDto.getCrmAlloc());

                table.add(row);
            }

            EasyExcel.write(fileWriter).head(heads).sheet("sheet").doWrite(table);

        } catch (Exception e) {
            log.error("export crm alloc error: ", e);
        }
    }

    private OutputStream getWebOutputStream(HttpServletResponse response, String fileName) throws IOException {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", -1);
        // Header values are read as ISO-8859-1, so the file name's bytes in the platform default
        // charset are passed through one byte per char for the client to decode.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(), StandardCharsets.ISO_8859_1) + "\"");
        return response.getOutputStream();
    }

    /**
     * Writes the submission sheet with POI. An optional marker row comes first, then the header
     * row with filler and fill time followed by one column per form field, then one row per access
     * log.
     */
    private void doPrint(HttpServletResponse response, String sheetName, String fileName, List<FormEleDto> formHeads, Map<String, List<DynamicFormSubmit>> submitData, List<DynamicFormAccessLog> logList) throws IOException {
        OutputStream fileWriter = getWebOutputStream(response, fileName);
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet(sheetName);

        int rowIndex = 0;
        // Markers start at column 2 because columns 0 and 1 hold the fixed filler and fill-time
        // headers.
        int cellNo = 2;
        // 第一行是一个空行，添加备注信息
        Row nRow = sheet.createRow(rowIndex++);
        nRow.setHeightInPoints(20f);
        Cell nCell;
        boolean needAddRow = false;
        // Each required field (required == 1) adds one "必填" cell, placed left to right from column
        // 2 and 8 characters wide.
        for (FormEleDto eleDto : formHeads) {
            if (eleDto.getRequired() != null && eleDto.getRequired() == 1) {
                sheet.setColumnWidth(cellNo, 8 * 256);
                nCell = nRow.createCell(cellNo++);
                nCell.setCellValue("必填");
                needAddRow = true;
            }
        }
        // 如果有必填项，添加新的一行
        if (needAddRow) {
            nRow = sheet.createRow(rowIndex++);
        }
        // 表头的样式和填写行的样式不同
        CellStyle headerStyle = getCellStyle(wb, true);
        cellNo = 0;
        Map<String, Integer> keyIndexMap = Maps.newHashMap();
        // 表头固定是 填写人 和 填写时间， 设置固定大小
        int length = 12 * 256;
        sheet.setColumnWidth(cellNo, length);
        nCell = nRow.createCell(cellNo++);
        nCell.setCellValue("填写人");
        nCell.setCellStyle(headerStyle);

        length = 16 * 256;
        sheet.setColumnWidth(cellNo, length);
        nCell = nRow.createCell(cellNo++);
        nCell.setCellValue("填写时间");
        nCell.setCellStyle(headerStyle);

        // 表头填写表单设置的名称
        for (FormEleDto eleDto : formHeads) {
            // Remembers which column holds each field key, so answers can be placed by key
            // whatever order the submissions arrive in.
            keyIndexMap.put(eleDto.getKey(), cellNo);
            String name = eleDto.getName();
            // Width is four characters per name character, capped at 60: a 5-character name gives
            // 20, a 20-character name would give 80 and is cut to 60.
            length = name.length() * 4 * 256;
            length = Math.min(length, 60 * 256);
            sheet.setColumnWidth(cellNo, length);
            nCell = nRow.createCell(cellNo++);
            nCell.setCellValue(name);
            nCell.setCellStyle(headerStyle);
        }

        // 填写具体提交的数据
        JacksonJsonParser jsonParser = new JacksonJsonParser();
        for (DynamicFormAccessLog accessLog : logList) {
            String key = accessLog.getNum();
            List<DynamicFormSubmit> submitList = submitData.get(key);
            nRow = sheet.createRow(rowIndex++);
            String submitName = accessLog.getNickname();
            // Visitors without a contact id are shown as a guest, with the IP in full-width
            // brackets when one was logged; only contacts keep their nickname.
            if (StringUtils.isBlank(accessLog.getContactId())) {
                submitName = "游客";
                if (StringUtils.isNotBlank(accessLog.getIp())) submitName = "游客（" + accessLog.getIp() + "）";
            }
            String submitTime = DateUtil.dateToDateString(accessLog.getUpdateTime());

            nCell = nRow.createCell(0);
            nCell.setCellValue(submitName);
            nCell = nRow.createCell(1);
            nCell.setCellValue(submitTime);

            for (DynamicFormSubmit formSubmit : submitList) {
                // Submitted keys that are no longer in the form structure have no column and are
                // skipped through the -1 sentinel.
                int cellIndex = keyIndexMap.getOrDefault(formSubmit.getFormKey(), -1);
                if (cellIndex == -1) continue;
                nCell = nRow.createCell(cellIndex);
                String value = formSubmit.getFormValue();
                if (StringUtils.isNotBlank(value)) {
                    // The stored value is JSON and only its "val" entry is written, as text; a
                    // blank value or a missing val leaves the cell empty.
                    Object val = jsonParser.parseMap(value).get("val");
                    if (val != null) {
                        nCell.setCellValue(val.toString());
                    }
                }
            }
        }
        // 写入到响应流
        wb.write(fileWriter);
        wb.close();
    }

    /**
     * Builds the header style: centered both ways, thin border on all four sides, wrapped text and
     * a 12-point 黑体 font, bold when requested. Only the header row uses it; data cells keep the
     * default style.
     */
    private static CellStyle getCellStyle(Workbook wb, boolean bold) {
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setWrapText(true);

        Font font = wb.createFont();
        font.setFontName("黑体");
        font.setBold(bold);
        font.setFontHeightInPoints((short) 12);
        cellStyle.setFont(font);
        return cellStyle;
    }
}

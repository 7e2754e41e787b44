/*
 * Manages the lifecycle of configurable forms for the business of the logged-in user, which comes
 * from LoginUtils: create as draft, edit, soft-delete, list with statistics, read back, release,
 * share and list submitters. Each form row is keyed by a generated num that callers use as its id,
 * and its element structure is stored as a JSON string. Title-to-tag mappings live in a separate
 * table that add and mod rewrite. One release row per form holds the publishing settings, and the
 * open and submit tags are reconciled against the request by a diff. A form must be released
 * before it can be shared; sharing creates or reuses a per-user share record whose num ends up in
 * the link and is also the key that submitCustomerList takes.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import cn.mirevo.ad.common.dto.IdAndNameDto;
import cn.mirevo.scrm.page.auth.service.WeworkOauthService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.DynamicFormMoment;
import com.syrizo.scrm.common.enums.DynamicFormStatus;
import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.dynamicForm.dto.DynamicFormListDto;
import com.syrizo.scrm.dal.dynamicForm.dto.QueryFormListDto;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicForm;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormRelease;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormShare;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormTag;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormTitleTag;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormAccessLogMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormGroupMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormReleaseMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormShareMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormTagMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormTitleTagMapper;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.dynamicform.dto.CrmConfigDto;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.DynamicTitleTagDto;
import com.syrizo.scrm.dynamicform.dto.FormEleDto;
import com.syrizo.scrm.dynamicform.dto.FormListItemDto;
import com.syrizo.scrm.dynamicform.dto.FormReleaseDto;
import com.syrizo.scrm.dynamicform.dto.ShareCardDto;
import com.syrizo.scrm.dynamicform.dto.SubmitCustomerRes;
import com.syrizo.scrm.dynamicform.dto.WeworkSubmitCustomerDto;
import com.syrizo.scrm.dynamicform.service.DynamicFormService;
import com.syrizo.scrm.system.service.UserService;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DynamicFormServiceImpl implements DynamicFormService{

    private static final Logger log = LoggerFactory.getLogger(DynamicFormServiceImpl.class);

    @Autowired
    private IdGen idGen;

    @Resource
    private DynamicFormMapper dynamicFormMapper;

    @Resource
    private DynamicFormReleaseMapper dynamicFormReleaseMapper;

    @Resource
    private DynamicFormTagMapper dynamicFormTagMapper;

    @Resource
    private WeworkTagMapper weworkTagMapper;

    @Resource
    private DynamicFormGroupMapper dynamicFormGroupMapper;

    @Resource
    private DynamicFormShareMapper dynamicFormShareMapper;

    @Resource
    private DynamicFormAccessLogMapper dynamicFormAccessLogMapper;

    @Resource
    private WeworkContactMapper weworkContactMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Resource
    private DynamicFormTitleTagMapper dynamicFormTitleTagMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private WeworkOauthService weworkOauthService;

    /**
     * Built from three properties: protocol, manager domain, and a path pattern that defaults to
     * /smartForm?id={0}. sidebarShare fills the {0} placeholder through MessageFormat with the
     * share num, not the form num. For example, share num S1 with the default pattern gives
     * protocol + domain + /smartForm?id=S1.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${dynamic-form.url.format:/smartForm?id={0}}")
    private String dynamicFormUlr;

    /**
     * Validates the input and builds a new form row with a fresh num from idGen and DRAFT status.
     * It inserts the row and then the title-tag mappings, and returns the num, which the other
     * methods take as the form id. The form row must be inserted first, because the mappings point
     * to it through that num.
     */
    @Override
    @Transactional
    public String add(DynamicFormDto params) {
        log.info("dynamic form add params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        // 参数校验
        params.validate();

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setNum(idGen.getNum());
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setCorpId(userInfo.getCorpId());
        dynamicForm.setName(params.getName());
        dynamicForm.setFormType(params.getType());
        dynamicForm.setFormAvatarSwitch(params.getFormAvatarSwitch());
        dynamicForm.setLeadsSyncSwitch(params.getLeadsSyncSwitch());
        dynamicForm.setFieldUpdateSwitch(params.getFieldUpdateSwitch());
        // Only a switch value of exactly 1 copies the avatar. With any other value the column
        // stays unset. The description and submit-text blocks below follow the same rule.
        if (dynamicForm.getFormAvatarSwitch() == 1) {
            dynamicForm.setFormAvatar(params.getFormAvatar());
        }
        dynamicForm.setFormDescSwitch(params.getFormDescSwitch());
        if (dynamicForm.getFormDescSwitch() == 1) {
            dynamicForm.setFormDesc(params.getFormDesc());
        }
        dynamicForm.setFormSubmitSwitch(params.getFormSubmitSwitch());
        if (dynamicForm.getFormSubmitSwitch() == 1) {
            dynamicForm.setFormSubmit(params.getFormSubmit());
        }
        // The element list is stored as JSON text. mod parses it back to check that element keys
        // of a released form are not removed.
        String formStruct = JacksonUtil.obj2Str(params.getFormStruct());
        dynamicForm.setFormStruct(formStruct);
        dynamicForm.setForm(params.getForm());
        dynamicForm.setStatus(DynamicFormStatus.DRAFT.getValue());
        Date curTime = new Date();
        dynamicForm.setCreateBy(userInfo.getId());
        dynamicForm.setUpdateBy(userInfo.getId());
        dynamicForm.setCreateTime(curTime);
        dynamicForm.setUpdateTime(curTime);
        dynamicForm.setIsDeleted(0);

        // 客佣字段的设置
        addCrmField(dynamicForm, params);

        // Runs after addCrmField, so the crm columns go into the same insert as the rest of the
        // row.
        dynamicFormMapper.insertSelective(dynamicForm);

        addOrModTitleTag(userInfo, dynamicForm.getNum(), params.getTitleTags(), false);
        return dynamicForm.getNum();
    }

    /**
     * Rewrites the title-to-tag mappings of one form. With isMod set, every existing mapping row
     * of the form is deleted first. Then one row is inserted for each title and non-blank tag id.
     * For example, titles A with tags [t1, t2] and B with tags [t3, blank] give three rows; the
     * blank id is skipped. Each insert is issued on its own.
     */
    private void addOrModTitleTag(CurrentUserInfo userInfo, String num,
                                  List<DynamicTitleTagDto> titleTagDtos, boolean isMod) {
        log.info("addOrModTitleTag bizId: {}, num : {}, titleTagDtos: {}, isMod: {}",
                userInfo.getBizId(), num, titleTagDtos, isMod);
        if (isMod) {
            List<DynamicFormTitleTag> titleTags = dynamicFormTitleTagMapper.queryTagsByNum(userInfo.getBizId(), num);
            if (CollectionUtils.isNotEmpty(titleTags)) {
                // Collects each mapping row's own num, not the form num, because deleteTagsByNums
                // is given row nums.
                List<String> tagNums = titleTags.stream().map(DynamicFormTitleTag:: getNum)
                        .collect(Collectors.toList());
                dynamicFormTitleTagMapper.deleteTagsByNums(userInfo.getBizId(), tagNums);
            }
        }

        // This check comes after the deletion. A mod with a null or empty title-tag list therefore
        // leaves the form with no mappings at all.
        if (CollectionUtils.isEmpty(titleTagDtos)) {
            log.info("addOrModTitleTag isAdd titleTagDtos is empty");
            return;
        }

        // 批量创建标签跟标题的映射关系
        for (DynamicTitleTagDto dto : titleTagDtos) {
            List<IdAndNameDto> tagDto = dto.getTags();
            if (CollectionUtils.isNotEmpty(tagDto)) {
                for (IdAndNameDto tag : tagDto) {
                    if (StringUtils.isNotBlank(tag.getId())) {
                        DynamicFormTitleTag titleTag = buildDynamicTitle(userInfo, num, dto.getTitle(),
                                tag.getId(), dto.getType());
                        dynamicFormTitleTagMapper.insertSelective(titleTag);
                    }
                }
            }
        }
    }

    /**
     * 创建标签跟标题的对象
     */
    private DynamicFormTitleTag buildDynamicTitle(CurrentUserInfo userInfo, String num,
                                                  String title, String tagId, String type) {
        DynamicFormTitleTag titleTag = new DynamicFormTitleTag();
        // Each mapping row gets its own generated num, which a later mod uses to delete it. The
        // form link goes in dynamicFormNum.
        titleTag.setNum(idGen.getNum());
        titleTag.setBizId(userInfo.getBizId());
        titleTag.setCorpId(userInfo.getCorpId());
        titleTag.setDynamicFormNum(num);
        titleTag.setTitle(title);
        titleTag.setType(type);
        titleTag.setTagId(tagId);
        Date curTime = new Date();
        titleTag.setCreateBy(userInfo.getId());
        titleTag.setUpdateBy(userInfo.getId());
        titleTag.setCreateTime(curTime);
        titleTag.setUpdateTime(curTime);
        titleTag.setIsDeleted(0);
        return titleTag;
    }

    /**
     * Edits an existing form of the current business and rewrites its title tags. Once the form
     * has left DRAFT, the new structure must still contain every element key it had before. New
     * keys may be added but none may be dropped. The form type is not updated here, so it keeps
     * the value set by add.
     */
    @Override
    @Transactional
    public String mod(DynamicFormDto params) {
        log.info("dynamic form mod params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        // 参数校验
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");
        params.validate();

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(params.getId());
        // The probe carries both bizId and num, so a form with that num belonging to another
        // business is treated as not found.
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        Preconditions.checkArgument(dynamicForm != null && dynamicForm.getIsDeleted() == 0, "找不到表单");

        if (dynamicForm.getStatus() != DynamicFormStatus.DRAFT.getValue()) {
            List<FormEleDto> formEleDtos = null;
            try {
                // If the stored JSON fails to parse, formEleDtos stays null. The key check below
                // is then skipped and the edit goes ahead.
                formEleDtos = JacksonUtil.str2List(dynamicForm.getFormStruct(), FormEleDto.class);
            } catch (IOException e) {
                log.error("dynamic form struct parse error: ", e);
            }
            if (CollectionUtils.isNotEmpty(formEleDtos)) {
                Set<String> eleKeys = formEleDtos.stream()
                        .map(it -> it.getKey()).collect(Collectors.toSet());
                Set<String> newEleKeys = params.getFormStruct().stream()
                        .map(it -> it.getKey()).collect(Collectors.toSet());
                // For example, stored keys {a, b} with new keys {a, b, c} pass. New keys {a, c}
                // throw because b would be removed. Order and extra keys do not matter.
                if (!newEleKeys.containsAll(eleKeys)) {
                    throw new BusinessException(
                            CommonErrorCode.BUSINESS_ERROR, "已发布过的表单不能删除原先的表单元素");
                }
            }
        }

        // 修改表单
        dynamicForm.setName(params.getName());
        // The entity was loaded from the database, so values not overwritten here are kept. If a
        // switch goes from 1 to 0, the old avatar, description or submit text stays in the row.
        // detail and sidebarShare hide it because they check the switch.
        dynamicForm.setFormAvatarSwitch(params.getFormAvatarSwitch());
        dynamicForm.setLeadsSyncSwitch(params.getLeadsSyncSwitch());
        dynamicForm.setFieldUpdateSwitch(params.getFieldUpdateSwitch());
        if (dynamicForm.getFormAvatarSwitch() == 1) {
            dynamicForm.setFormAvatar(params.getFormAvatar());
        }
        dynamicForm.setFormDescSwitch(params.getFormDescSwitch());
        if (dynamicForm.getFormDescSwitch() == 1) {
            dynamicForm.setFormDesc(params.getFormDesc());
        }
        dynamicForm.setFormSubmitSwitch(params.getFormSubmitSwitch());
        if (dynamicForm.getFormSubmitSwitch() == 1) {
            dynamicForm.setFormSubmit(params.getFormSubmit());
        }
        String formStruct = JacksonUtil.obj2Str(params.getFormStruct());
        dynamicForm.setFormStruct(formStruct);
        dynamicForm.setForm(params.getForm());
        dynamicForm.setUpdateBy(userInfo.getId());
        dynamicForm.setUpdateTime(new Date());

        //客佣字段的设置
        addCrmField(dynamicForm, params);

        // When no crm input is given, addCrmField returns early and the crm values already loaded
        // on the entity are written back unchanged.
        dynamicFormMapper.updateByPrimaryKeySelective(dynamicForm);

        // Passing true makes addOrModTitleTag delete every existing mapping first, so the given
        // list fully replaces the old one.
        addOrModTitleTag(userInfo, dynamicForm.getNum(), params.getTitleTags(), true);

        return dynamicForm.getNum();
    }

    /**
     * Does nothing when neither a product line nor a crm field list is given. A product line is
     * stored as a JSON config holding the line, allocation rule and line name. A non-empty field
     * list is stored as JSON and sets useCrm to 1. detail reads the config only when useCrm is 1,
     * so a product line saved without ever giving a field list is not returned by detail.
     */
    private void addCrmField(DynamicForm dynamicForm, DynamicFormDto params) {
        if (StringUtils.isBlank(params.getCrmProductLine()) && CollectionUtils.isEmpty(params.getCrmFieldList())) {
            return;
        }
        if (StringUtils.isNotBlank(params.getCrmProductLine())) {
            CrmConfigDto crmConfigDto = new CrmConfigDto();
            crmConfigDto.setCrmProductLine(params.getCrmProductLine());
            crmConfigDto.setAllocRule(params.getAllocRule());
            crmConfigDto.setCrmProductLineName(params.getCrmProductLineName());
            dynamicForm.setCrmConfig(JacksonUtil.obj2Str(crmConfigDto));
        }
        if (CollectionUtils.isNotEmpty(params.getCrmFieldList())) {
            dynamicForm.setUseCrm(1);
            dynamicForm.setCrmFieldList(JacksonUtil.obj2Str(params.getCrmFieldList()));
        }
    }

    /**
     * Soft-deletes a form by setting isDeleted to 1, then removes its title-tag mappings. A
     * missing or already deleted form returns silently, so repeated calls are harmless. The
     * release row and the open and submit tag rows are not touched here.
     */
    @Override
    @Transactional
    public void del(BaseDto params) {
        log.info("dynamic form del parmas: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(params.getId());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        // The lookup is scoped to the current business, so an id from another business falls into
        // this silent return.
        if (dynamicForm == null || dynamicForm.getIsDeleted() == 1) {
            return;
        }

        dynamicForm.setUpdateBy(userInfo.getId());
        dynamicForm.setUpdateTime(new Date());
        dynamicForm.setIsDeleted(1);
        dynamicFormMapper.updateByPrimaryKeySelective(dynamicForm);
        dynamicFormTitleTagMapper.deleteTagsByDynamicNum(userInfo.getBizId(), params.getId());
    }

    /**
     * Returns one page of forms for the current business. It enriches each row with its group
     * name, creator name, open and submit counts from the access log, and its tags. Names and
     * counts are fetched in batches keyed by the row values. Tags are fetched once per row.
     */
    @Override
    public List<FormListItemDto> list(QueryFormListDto params) {
        log.info("dynamic form list params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        // Runs before the count and the query, so both read whatever statuses this mapper
        // statement writes for the business.
        dynamicFormMapper.updateFormStatus(userInfo.getBizId());

        params.setBizId(userInfo.getBizId());
        // The total is counted only when paging is requested. It is written into the caller's
        // PageDto rather than returned.
        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            int count = dynamicFormMapper.queryListCount(params);
            pageDto.setCount(count);
        }
        List<DynamicFormListDto> list = dynamicFormMapper.queryList(params);
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }

        // 根据分组id查询分组名字
        Set<String> groupNums = list.stream()
                .filter(it -> StringUtils.isNotBlank(it.getGroupNum()))
                .map(it -> it.getGroupNum()).collect(Collectors.toSet());
        // Only non-blank group nums are looked up. Rows without a group get a null group name from
        // the map.
        Map<String, String> groupMap = dynamicFormGroupMapper.queryGroupNameMap(userInfo.getBizId(), groupNums);

        // 根据userId查询用户名字
        Set<Long> createBys = list.stream().map(it -> it.getCreateBy()).collect(Collectors.toSet());
        Map<Long, String> userMap = userService.getUserIdAndNameByUserIds(createBys);

        // 查询各表单的点击量
        Set<String> dynamicFormNums = list.stream().map(it -> it.getNum()).collect(Collectors.toSet());
        // Forms with no access-log entries are absent from these maps. The getOrDefault calls
        // below then report them as 0.
        Map<String, Integer> openCountMap = dynamicFormAccessLogMapper
                .queryOpenCountByFormNums(userInfo.getBizId(), dynamicFormNums);

        // 查询各表单的提交量
        Map<String, Integer> submitCountMap = dynamicFormAccessLogMapper
                .querySubmitCountByFormNums(userInfo.getBizId(), dynamicFormNums);

        List<FormListItemDto> result = Lists.newArrayListWithCapacity(list.size());
        for (DynamicFormListDto listDto : list) {
            FormListItemDto itemDto = new FormListItemDto();
            itemDto.setId(listDto.getNum());
            itemDto.setName(listDto.getName());
            // The avatar and, below, the deadline are exposed only when their flags are 1. A null
            // validType is checked first so it counts as not 1.
            if (listDto.getAvatarSwitch() == 1) {
                itemDto.setAvatar(listDto.getAvatar());
            }
            itemDto.setType(listDto.getFormType());
            itemDto.setGroupId(listDto.getGroupNum());
            itemDto.setGroupName(groupMap.get(listDto.getGroupNum()));
            if (listDto.getValidType() != null && listDto.getValidType() == 1) {
                itemDto.setDeadline(listDto.getDeadline());
            }
            itemDto.setClickCount(openCountMap.getOrDefault(listDto.getNum(), 0));
            itemDto.setSubmitCount(submitCountMap.getOrDefault(listDto.getNum(), 0));
            // A null moment type is passed. This costs one tag query plus one tag-name query for
            // every form in the page.
            itemDto.setTags(getDynamicFormTags(userInfo.getBizId(), listDto.getNum(), null));
            itemDto.setStatus(listDto.getStatus());
            itemDto.setCreateTime(listDto.getCreateTime());
            itemDto.setCreateBy(userMap.get(listDto.getCreateBy()));
            result.add(itemDto);
        }
        return result;
    }

    /**
     * Builds the editable view of one form, including the crm settings and the title tags grouped
     * by type and then by title. The lookup uses only the num, with no business filter. It returns
     * null for an unknown or deleted form instead of throwing.
     */
    @Override
    public DynamicFormDto detail(BaseDto params) {
        log.info("dynamic form detail params: {}", params);
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setNum(params.getId());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        if (dynamicForm == null || dynamicForm.getIsDeleted() == 1) {
            return null;
        }
        DynamicFormDto result = new DynamicFormDto();
        result.setId(dynamicForm.getNum());
        result.setName(dynamicForm.getName());
        result.setType(dynamicForm.getFormType());
        result.setFormAvatarSwitch(dynamicForm.getFormAvatarSwitch());
        if (result.getFormAvatarSwitch() == 1) {
            result.setFormAvatar(dynamicForm.getFormAvatar());
        }
        result.setFormDescSwitch(dynamicForm.getFormDescSwitch());
        result.setLeadsSyncSwitch(dynamicForm.getLeadsSyncSwitch());
        result.setFieldUpdateSwitch(dynamicForm.getFieldUpdateSwitch());
        if (result.getFormDescSwitch() == 1) {
            result.setFormDesc(dynamicForm.getFormDesc());
        }
        result.setFormSubmitSwitch(dynamicForm.getFormSubmitSwitch());
        if (result.getFormSubmitSwitch() == 1) {
            result.setFormSubmit(dynamicForm.getFormSubmit());
        }
        // Crm settings are returned only when useCrm is 1 and a config string exists. A parse
        // failure is logged and the result simply lacks the crm fields.
        if (dynamicForm.getUseCrm() == 1 && StringUtils.isNotBlank(dynamicForm.getCrmConfig())) {
            try {
                CrmConfigDto crmConfigDto = JacksonUtil
                        .str2Obj(dynamicForm.getCrmConfig(), CrmConfigDto.class);
                if (crmConfigDto != null) {
                    result.setCrmProductLine(crmConfigDto.getCrmProductLine());
                    result.setAllocRule(crmConfigDto.getAllocRule());
                    result.setCrmProductLineName(crmConfigDto.getCrmProductLineName());
                }
            } catch (IOException e) {
                log.error("crm config json parse error: ", e);
            }
        }
        result.setForm(dynamicForm.getForm());

        List<DynamicTitleTagDto> titleTagResp = Lists.newArrayList();
        // Uses the form's own bizId and corpId rather than the caller's, matching the num-only
        // lookup above.
        List<DynamicFormTitleTag> titleTags = dynamicFormTitleTagMapper.
                queryTagsByNum(dynamicForm.getBizId(), params.getId());
        if (CollectionUtils.isNotEmpty(titleTags)) {
            List<String> tagIds = titleTags.stream().map(DynamicFormTitleTag:: getTagId)
                    .collect(Collectors.toList());
            // Names are resolved in the form's corp. Tag ids that get no name here are dropped
            // later by buildTitleTagDtos.
            Map<String, String> tagMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(dynamicForm.getCorpId(), tagIds);
            log.info("dynamic form detail tagIds: {}, tagMaps: {}", tagIds, tagMap);
            Set<String> typeList = titleTags.stream()
                    .map(DynamicFormTitleTag:: getType).collect(Collectors.toSet());
            log.info("dynamic form detail typeList: {}", typeList);
            if (CollectionUtils.isEmpty(typeList)) {
                return result;
            }
            // Splits the mappings by type, then by title within each type. For example, rows (X,
            // A, t1), (X, A, t2) and (Y, B, t3) give {A, X, [t1, t2]} and {B, Y, [t3]}. The type
            // set is a HashSet, so the output order of types is not fixed.
            for (String type : typeList) {
                List<DynamicFormTitleTag> filterTitleTags = titleTags.stream()
                        .filter(a -> type.equals(a.getType())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(filterTitleTags)) {
                    List<DynamicTitleTagDto> filterTagDto = buildTitleTagDtos(filterTitleTags, tagMap, type);
                    log.info("dynamic form detail filterTagDto: {}", filterTagDto);
                    titleTagResp.addAll(filterTagDto);
                }
            }
            result.setTitleTags(titleTagResp);
        }
        return result;
    }

    /**
     * Groups the rows of one type by title and gives one DTO per title. Only tags whose name was
     * found in tagMap are included. A title whose tags all lack names is still returned, with an
     * empty tag list.
     */
    private List<DynamicTitleTagDto> buildTitleTagDtos(List<DynamicFormTitleTag> titleTags,
                                                       Map<String, String> tagMap, String type) {
        List<DynamicTitleTagDto> titleTagDtos = Lists.newArrayList();
        Map<String, List<DynamicFormTitleTag>> titleTagMaps = titleTags.stream()
                .collect(Collectors.groupingBy(DynamicFormTitleTag:: getTitle));
        log.info("buildTitleTagDtos titleTagMaps: {}, type: {}", titleTagMaps, type);
        for (Map.Entry<String, List<DynamicFormTitleTag>> entry : titleTagMaps.entrySet()) {
            String title = entry.getKey();
            List<IdAndNameDto> tagNames = Lists.newArrayList();
            for (DynamicFormTitleTag titleTag : entry.getValue()) {
                String tagId = titleTag.getTagId();
                String tagName = tagMap.get(tagId);
                if (StringUtils.isNotBlank(tagName)) {
                    IdAndNameDto dto = new IdAndNameDto();
                    dto.setId(tagId);
                    dto.setName(tagName);
                    tagNames.add(dto);
                }
            }
            DynamicTitleTagDto dto = new DynamicTitleTagDto();
            dto.setTitle(title);
            dto.setType(type);
            dto.setTags(tagNames);
            titleTagDtos.add(dto);
        }
        return titleTagDtos;
    }

    /**
     * Saves the publishing settings of a form and marks it released. It reuses the form's release
     * row if one exists, otherwise it creates one, so a form has a single release row per
     * business. Calling it again on a released form updates the settings.
     */
    @Override
    @Transactional
    public String release(FormReleaseDto params) {
        log.info("dynamic form release params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        params.validate();

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(params.getId());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        Preconditions.checkArgument(dynamicForm != null && dynamicForm.getIsDeleted() == 0, "找不到表单");

        DynamicFormRelease formRelease = new DynamicFormRelease();
        formRelease.setBizId(userInfo.getBizId());
        formRelease.setDynamicFormNum(dynamicForm.getNum());
        formRelease = dynamicFormReleaseMapper.selectOne(formRelease);
        // A new release row has no id yet. The insert-or-update choice further down depends on
        // that.
        if (formRelease == null) {
            formRelease = new DynamicFormRelease();
            formRelease.setDynamicFormNum(dynamicForm.getNum());
            formRelease.setBizId(userInfo.getBizId());
            formRelease.setCorpId(userInfo.getCorpId());
            Date curTime = new Date();
            formRelease.setCreateBy(userInfo.getId());
            formRelease.setUpdateBy(userInfo.getId());
            formRelease.setCreateTime(curTime);
            formRelease.setUpdateTime(curTime);
        }

        // 用户填写表单的有效时间
        formRelease.setValidType(params.getValidType());
        // The deadline is copied only for validType 1. If a reused row changes to another type,
        // its old deadline stays stored, but getReleaseInfo hides it.
        if (formRelease.getValidType() == 1) {
            formRelease.setDeadline(params.getDeadline());
        }
        // 表单的分组
        formRelease.setGroupNum(params.getGroupId());
        // 是否发送提醒
        formRelease.setSendRemind(params.getSendRemind());
        // 是否写跟进人
        formRelease.setWriteFollow(params.getWriteFollow());
        // 是否添加自动添加标签
        formRelease.setAttachTag(params.getAttachTag());
        // With attachTag 1, the open tags (type 1) and submit tags (type 2) are reconciled against
        // the request. With any other value, tag rows saved earlier are left as they are.
        if (formRelease.getAttachTag() == 1) {
            // 保存打开和提交表单时要打的标签
            saveDynamicFormTag(dynamicForm, params.getAccessTagIds(), 1);
            saveDynamicFormTag(dynamicForm, params.getSubmitTagIds(), 2);
        }
        // 设置是否限制用户提交表单
        formRelease.setSubmitLimit(params.getSubmitLimit());
        // 设置用户完成表单后跳转
        formRelease.setSkip(params.getSkip());
        // The skip fields are written only when skip is 1. Turning skip off leaves old skip values
        // in a reused row.
        if (formRelease.getSkip() == 1) {
            formRelease.setSkipType(params.getSkipType());
            formRelease.setSkipUrl(params.getSkipUrl());
            formRelease.setSkipDesc(params.getSkipDesc());
        }

        if (formRelease.getId() == null) {
            dynamicFormReleaseMapper.insertSelective(formRelease);
        } else {
            dynamicFormReleaseMapper.updateByPrimaryKeySelective(formRelease);
        }

        dynamicForm.setStatus(DynamicFormStatus.RELEASE.getValue());
        // This is a full update, not a selective one. It writes every column of the entity loaded
        // above, with status set to RELEASE.
        dynamicFormMapper.updateByPrimaryKey(dynamicForm);
        return dynamicForm.getNum();
    }

    /**
     * Makes the stored tags of one moment type match tagIds by computing a diff. For example,
     * stored {t1, t2} and requested [t2, t3] insert t3 and delete t1, while t2 is kept. A null
     * list counts as empty and removes every stored tag of that type.
     */
    private void saveDynamicFormTag(DynamicForm dynamicForm, List<String> tagIds, Integer type) {
        if (tagIds == null) {
            tagIds = Lists.newArrayList();
        }
        List<DynamicFormTag> exists = dynamicFormTagMapper.queryTagList(
                dynamicForm.getBizId(), dynamicForm.getNum(), type);
        // Stored rows must have distinct tag ids for this type. Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, DynamicFormTag> existsTagMap = exists.stream()
                .collect(Collectors.toMap(it -> it.getTagId(), Function.identity()));
        // Requested ids still in the map after the loop are kept. Those not found are collected
        // here, and the set collapses any repeats among them into one insert.
        Set<String> addTagIds = Sets.newHashSet();
        for (String tagId : tagIds) {
            if (existsTagMap.containsKey(tagId)) {
                existsTagMap.remove(tagId);
                continue;
            }
            addTagIds.add(tagId);
        }

        // The creator and updater come from the current login, while biz and corp are copied from
        // the form.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Date curTime = new Date();
        if (CollectionUtils.isNotEmpty(addTagIds)) {
            List<DynamicFormTag> addList = Lists.newArrayList();
            for (String tagId : addTagIds) {
                DynamicFormTag formTag = new DynamicFormTag();
                formTag.setNum(idGen.getNum());
                formTag.setDynamicFormNum(dynamicForm.getNum());
                formTag.setBizId(dynamicForm.getBizId());
                formTag.setCorpId(dynamicForm.getCorpId());
                formTag.setAttachMoment(type);
                formTag.setTagId(tagId);
                formTag.setCreateBy(userInfo.getId());
                formTag.setUpdateBy(userInfo.getId());
                formTag.setCreateTime(curTime);
                formTag.setUpdateTime(curTime);
                addList.add(formTag);
            }

            dynamicFormTagMapper.batchInsert(addList);
        }

        // Entries left in the map were stored but not requested, so they are deleted by primary
        // id.
        if (!existsTagMap.isEmpty()) {
            // 需要删除的记录的id
            List<Long> delIds = existsTagMap.values().stream()
                    .map(it -> it.getId()).collect(Collectors.toList());
            dynamicFormTagMapper.batchDel(delIds);
        }
    }

    /**
     * Returns the saved release settings of a form, or null if it was never released. The open and
     * submit tags are included only when attachTag is 1. The deadline and skip fields are filled
     * only when their flags are 1.
     */
    @Override
    public FormReleaseDto getReleaseInfo(BaseDto params) {
        log.info("dynamic form getReleaseInfo params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单列表id不能为空");

        DynamicFormRelease formRelease = new DynamicFormRelease();
        formRelease.setBizId(userInfo.getBizId());
        formRelease.setDynamicFormNum(params.getId());
        formRelease = dynamicFormReleaseMapper.selectOne(formRelease);
        if (formRelease == null) {
            return null;
        }

        FormReleaseDto formReleaseDto = new FormReleaseDto();
        formReleaseDto.setId(formRelease.getDynamicFormNum());
        formReleaseDto.setValidType(formRelease.getValidType());
        if (formRelease.getValidType() == 1) {
            formReleaseDto.setDeadline(formRelease.getDeadline());
        }
        formReleaseDto.setGroupId(formRelease.getGroupNum());
        formReleaseDto.setSendRemind(formRelease.getSendRemind());
        formReleaseDto.setWriteFollow(formRelease.getWriteFollow());
        formReleaseDto.setAttachTag(formRelease.getAttachTag());
        if (formRelease.getAttachTag() == 1) {
            // 打开表单时需要打上的标签
            formReleaseDto.setAccessTags(getDynamicFormTags(userInfo.getBizId(),
                    params.getId(), DynamicFormMoment.OPEN_FORM.getValue()));
            // 提交表单需要打上的标签
            formReleaseDto.setSubmitTags(getDynamicFormTags(userInfo.getBizId(),
                    params.getId(), DynamicFormMoment.SUBMIT_FORM.getValue()));
        }
        formReleaseDto.setSubmitLimit(formRelease.getSubmitLimit());
        formReleaseDto.setSkip(formRelease.getSkip());
        if (formReleaseDto.getSkip() == 1) {
            formReleaseDto.setSkipType(formRelease.getSkipType());
            formReleaseDto.setSkipUrl(formRelease.getSkipUrl());
            formReleaseDto.setSkipDesc(formRelease.getSkipDesc());
        }
        return formReleaseDto;
    }

    /**
     * Returns the id and name of each tag attached to a form, optionally filtered by moment type.
     * Ids repeated across rows are merged by the set. An empty result returns early, before any
     * name lookup.
     */
    @Override
    public List<WeworkTagDto> getDynamicFormTags(Long bizId, String dynamicFormNum, Integer type) {
        List<DynamicFormTag> list = dynamicFormTagMapper.queryTagList(bizId, dynamicFormNum, type);
        Set<String> tagIds = list.stream().map(DynamicFormTag::getTagId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(tagIds)) {
            return Lists.newArrayList();
        }
        // All rows are assumed to share one corp, so the corp of the first row is used for the
        // name lookup.
        String corpId = list.get(0).getCorpId();
        Map<String, String> map = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, tagIds);
        List<WeworkTagDto> result = Lists.newArrayList();
        // The result is built from the name map rather than the stored ids. Tags with no name
        // found there are left out, and the order follows the map.
        map.forEach((key, value) -> {
            WeworkTagDto tagDto = new WeworkTagDto();
            tagDto.setId(key);
            tagDto.setName(value);
            result.add(tagDto);
        });
        return result;
    }

    /**
     * Lists the customers who submitted through one share link and marks each one as a friend if
     * the sharer's wework user has that contact. The id parameter is a share num, not a form num.
     * The form itself is looked up by num only, to get its name.
     */
    @Override
    public SubmitCustomerRes submitCustomerList(BaseDto params) {
        log.info("dynamic form wework submit customer list: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "分享id不能为空");
        DynamicFormShare formShare = new DynamicFormShare();
        formShare.setBizId(userInfo.getBizId());
        formShare.setNum(params.getId());
        formShare = dynamicFormShareMapper.selectOne(formShare);
        if (formShare == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到分享记录");
        }

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setNum(formShare.getDynamicFormNum());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);

        SubmitCustomerRes result = new SubmitCustomerRes();
        result.setFormName(dynamicForm.getName());
        List<DynamicFormAccessLog> list = dynamicFormAccessLogMapper
                .querySubmitList(userInfo.getBizId(), params.getId());
        if (CollectionUtils.isEmpty(list)) {
            result.setSubmitCustomers(Lists.newArrayList());
            return result;
        }

        // 查询客户所在公司的名字
        Set<String> contactIds = list.stream()
                .filter(it -> StringUtils.isNotBlank(it.getContactId()))
                .map(it -> it.getContactId()).collect(Collectors.toSet());
        // Corp names are fetched in one batch for the non-blank contact ids. Entries without a
        // contact id get a null corp name.
        Map<String, String> corpNameMap = weworkContactMapper.queryContactCorpNameMap(userInfo.getCorpId(), contactIds);
        List<WeworkSubmitCustomerDto> customerDtos = Lists.newArrayListWithCapacity(list.size());
        String sharerWeworkUserNum = formShare.getWeworkUserNum();
        String weworkUserId = null;
        // A share with no wework user num leaves weworkUserId null. The friend check below is then
        // skipped and every customer gets isFriend 0.
        if (StringUtils.isNotBlank(sharerWeworkUserNum)) {
            weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(sharerWeworkUserNum);
        }
        Set<String> contactIdSet = Sets.newHashSet();
        if (StringUtils.isNotBlank(weworkUserId)) {
            ContactQueryParams queryParams = new ContactQueryParams();
            queryParams.setCorpId(formShare.getCorpId());
            queryParams.setWeworkUserId(weworkUserId);
            // This replaces the empty set with the contact ids linked to the sharer in the share's
            // corp, queried once for the whole list.
            contactIdSet = weworkContactRelationMapper.selectContactIdByCustomerQueryParams(queryParams);
        }
        for (DynamicFormAccessLog accessLog : list) {
            WeworkSubmitCustomerDto customerDto = new WeworkSubmitCustomerDto();
            customerDto.setNickname(accessLog.getNickname());
            customerDto.setAvatar(accessLog.getAvatar());
            customerDto.setContactId(accessLog.getContactId());
            customerDto.setCorpName(corpNameMap.get(accessLog.getContactId()));
            // The log row's update time is used as the submit time.
            customerDto.setSubmitTime(accessLog.getUpdateTime());

            // Defaults to 0. It becomes 1 only when the contact id is non-blank, the sharer
            // resolved to a wework user, and that user's contact set holds the id. For example,
            // contact c1 in {c1, c2} gives 1, and c3 gives 0.
            customerDto.setIsFriend(0);
            if (StringUtils.isNotBlank(accessLog.getContactId()) && StringUtils.isNotBlank(weworkUserId)) {
                if (contactIdSet.contains(accessLog.getContactId())) {
                    customerDto.setIsFriend(1);
                }
            }
            customerDtos.add(customerDto);
        }

        result.setSubmitCustomers(customerDtos);
        return result;
    }

    /**
     * Returns only the link from sidebarShare. The share card's name, avatar and description are
     * discarded.
     */
    @Override
    public String share(BaseDto params) {
        log.info("dynamic form share params: {}", params);
        ShareCardDto shareCardDto = sidebarShare(params);
        return shareCardDto.getUrl();
    }

    /**
     * Builds a share card for a released form of the current business. It creates a share record
     * for this user and wework user num if none exists yet. The share num goes into the link,
     * which is then passed to the wework OAuth service to wrap.
     */
    @Override
    @Transactional
    public ShareCardDto sidebarShare(BaseDto params) {
        log.info("dynamic form sidebar share params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "表单id不能为空");

        DynamicForm dynamicForm = new DynamicForm();
        dynamicForm.setBizId(userInfo.getBizId());
        dynamicForm.setNum(params.getId());
        dynamicForm = dynamicFormMapper.selectOne(dynamicForm);
        Preconditions.checkArgument(dynamicForm != null && dynamicForm.getIsDeleted() == 0, "找不到表单");
        // Only released forms can be shared. A draft must go through release first, or this
        // throws.
        if (dynamicForm.getStatus() != DynamicFormStatus.RELEASE.getValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表单状态不是已发布的不能分享");
        }

        ShareCardDto shareCardDto = new ShareCardDto();
        shareCardDto.setFormName(dynamicForm.getName());
        if (dynamicForm.getFormAvatarSwitch() == 1) {
            shareCardDto.setAvatar(dynamicForm.getFormAvatar());
        }
        if (dynamicForm.getFormDescSwitch() == 1) {
            shareCardDto.setFormDesc(dynamicForm.getFormDesc());
        }

        // Looks up an existing share for this business, form, user id and wework user num, so
        // repeated shares by the same person reuse one share num and one link target.
        DynamicFormShare dynamicFormShare = dynamicFormShareMapper.queryShare(userInfo.getBizId(),
                params.getId(), userInfo.getId(), userInfo.getWeworkUserNum());
        Date curTime = new Date();
        if (dynamicFormShare == null) {
            dynamicFormShare = new DynamicFormShare();
            dynamicFormShare.setNum(idGen.getNum());
            dynamicFormShare.setBizId(userInfo.getBizId());
            dynamicFormShare.setCorpId(userInfo.getCorpId());
            dynamicFormShare.setDynamicFormNum(dynamicForm.getNum());
            dynamicFormShare.setUserId(userInfo.getId());
            dynamicFormShare.setWeworkUserNum(userInfo.getWeworkUserNum());
            dynamicFormShare.setCreateBy(userInfo.getId());
            dynamicFormShare.setUpdateBy(userInfo.getId());
            dynamicFormShare.setUpdateTime(curTime);
            dynamicFormShare.setCreateTime(curTime);
            dynamicFormShareMapper.insertSelective(dynamicFormShare);
        }
        // Substitutes the share num into the URL pattern. submitCustomerList later takes this
        // share num as its id.
        String originUrl = MessageFormat.format(dynamicFormUlr, dynamicFormShare.getNum());
        String url = weworkOauthService.wrapUrl(userInfo.getBizId(), userInfo.getCorpId(),
                originUrl, dynamicFormShare.getNum(), OauthShortUrlTypeEnum.DYNAMIC_FORM_URL.getValue());
        shareCardDto.setUrl(url);

        return shareCardDto;
    }
}

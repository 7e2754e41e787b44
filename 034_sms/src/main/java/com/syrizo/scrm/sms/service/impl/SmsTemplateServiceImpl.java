/*
 * Manages SMS templates for the current business. Each template's content is uploaded to a partner
 * SMS service through BjyPartnerService, the returned remote template id is stored on the local
 * row, and the row then moves between wait, pass and reject audit states. Create, modify, list and
 * delete act for the logged-in user from LoginUtils. They keep the template's use scopes, rows
 * linking it to departments or users, in step with the template. Entry points that read no current
 * user poll the partner for audit results, re-upload templates that have an empty remote id, and
 * rewrite stored signature ids to names.
 */
package com.syrizo.scrm.sms.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.dto.SmsTemplateQueryParams;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;
import com.syrizo.scrm.dal.sms.entity.SmsTemplateCriteria;
import com.syrizo.scrm.dal.sms.entity.SmsTemplateUseScope;
import com.syrizo.scrm.dal.sms.mapper.SmsTemplateMapper;
import com.syrizo.scrm.dal.sms.mapper.SmsTemplateUseScopeMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.sms.dto.BjyTemplateDto;
import com.syrizo.scrm.sms.dto.SmsTemplateOptionRespDto;
import com.syrizo.scrm.sms.dto.SmsTemplateReqDto;
import com.syrizo.scrm.sms.dto.SmsTemplateRespDto;
import com.syrizo.scrm.sms.service.SmsTemplateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * 短信模板service
 */
@Service
public class SmsTemplateServiceImpl implements SmsTemplateService {

    private static final Logger log = LoggerFactory.getLogger(SmsTemplateServiceImpl.class);

    /**
     * Upper bound on remote template ids sent in one audit-info request; updateAuditStatus splits
     * longer lists into slices of this size.
     */
    private static final int ID_LIMIT = 100;

    /**
     * Key inside the partner response's data object that holds the new remote template id after an
     * upload.
     */
    private static final String TEMPLATE_ID = "template_id";

    /**
     * Selects which app bindings backfill reads; bindings with another app code are not touched.
     */
    @Value("${app.sms.appCode}")
    private String appCode;

    /**
     * Partner endpoint used by add, modify and the bulk re-upload; a usable response carries
     * data.template_id.
     */
    @Value("${app.sms.templateUploadUrl}")
    private String templateUploadUrl;

    /**
     * Partner endpoint that removes a remote template, called when content changes or a template
     * is deleted.
     */
    @Value("${app.sms.templateDeleteUrl}")
    private String templateDeleteUrl;

    /**
     * Partner endpoint queried with comma-joined remote ids to read their audit states.
     */
    @Value("${app.sms.templateInfoUrl}")
    private String templateInfoUrl;

    @Resource
    private SmsTemplateMapper smsTemplateMapper;
    /**
     * Supplies the num value for new templates and for each use-scope row.
     */
    @Autowired
    private IdGen idGen;
    @Resource
    private AppBindingsMapper bindingsMapper;
    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private UserMapper userMapper;
    /**
     * Use-scope rows, where fkType tells whether fkId is a department id or a user id.
     */
    @Resource
    private SmsTemplateUseScopeMapper useScopeMapper;
    @Resource
    private OrgService orgService;

    /**
     * Uploads the content to the partner before inserting anything, and inserts the local row only
     * once a non-blank remote id comes back, so a failed upload leaves no local row.
     */
    @Override
    public void addTemplate(SmsTemplateReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        reqDto.validateAddParams(currentUserInfo);
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("addTemplate reqDto:{}, bizId:{}, corpId:{}", reqDto, bizId, corpId);
        Map<String, String> params = getTemplateUploadParams(reqDto.getContent());
        JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, templateUploadUrl, params);
        String bjyTemplateId = jsonObject.getJSONObject("data").getString(TEMPLATE_ID);
        Preconditions.checkArgument(StringUtils.isNotBlank(bjyTemplateId), "模板上传失败");
        // backward builds the entity from the request with a fresh num and the remote id; the
        // template's id is read after the insert to link the use scopes to it.
        SmsTemplate smsTemplate = reqDto.backward(idGen.getNum(), bjyTemplateId);
        smsTemplateMapper.insertSelective(smsTemplate);
        addSaveUseScope(reqDto.getDeptIds(), reqDto.getUserIds(), currentUserInfo, smsTemplate.getId());
    }

    /**
     * Loads the templates matching the query, then attaches use scopes with bulk lookups rather
     * than one query per template: scopes for all listed ids, then the users and departments those
     * scopes name.
     */
    @Override
    public List<SmsTemplateRespDto> templateList(SmsTemplateReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        reqDto.validateListParams(currentUserInfo);
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("reqDto:{}, bizId:{}, corpId:{}", reqDto, bizId, corpId);
        SmsTemplateQueryParams params = reqDto.to(bizId);
        List<SmsTemplate> smsTemplates = smsTemplateMapper.queryList(params);
        List<SmsTemplateRespDto> resultList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(smsTemplates)) {
            // 查询使用范围
            List<Long> smsTemplateIds = smsTemplates.stream().map(SmsTemplate::getId).collect(Collectors.toList());
            List<SmsTemplateUseScope> useScopes = useScopeMapper.selectByBizIdAndSmsTemplateIds(bizId, smsTemplateIds);
            Map<Long, List<SmsTemplateUseScope>> smsTemplateId2UseScopesMap = Maps.newHashMap();
            Set<Long> userIds = Sets.newHashSet(); // 使用范围包含用户
            Set<Long> deptIds = Sets.newHashSet(); // 使用范围包含部门
            List<SmsTemplateUseScope> smsTemplateUseScopes = null;
            // Groups scopes by template id and splits the referenced ids by fkType; e.g. scopes
            // (t1,USER,7), (t1,DEPT,3), (t2,USER,7) give t1 two scopes, t2 one, userIds {7} and
            // deptIds {3}. Any fkType other than USER is counted as a department.
            for (SmsTemplateUseScope useScope : useScopes) {
                Long smsTemplateId = useScope.getSmsTemplateId();
                if (smsTemplateId2UseScopesMap.containsKey(useScope.getSmsTemplateId())) {
                    smsTemplateUseScopes = smsTemplateId2UseScopesMap.get(useScope.getSmsTemplateId());
                } else {
                    smsTemplateUseScopes = Lists.newArrayList();
                }
                smsTemplateUseScopes.add(useScope);
                smsTemplateId2UseScopesMap.put(smsTemplateId, smsTemplateUseScopes);
                if (SmsTemplateUseScopeEnum.USER.getValue() == useScope.getFkType()) {
                    userIds.add(useScope.getFkId());
                } else {
                    deptIds.add(useScope.getFkId());
                }
            }
            // 使用范围包含用户
            Map<Long, User> userId2UserMap = Maps.newHashMap();
            // 使用范围包含部门
            Map<Long, Organization> orgId2OrganizationMap = Maps.newHashMap();
            // Each lookup is skipped when no scope of that kind exists, leaving an empty map;
            // Collectors.toMap throws if the mapper returns the same id twice.
            if (CollectionUtils.isNotEmpty(userIds)) {
                List<User> users = userMapper.getUserInfoByIds(userIds);
                userId2UserMap = users.stream().collect(Collectors.toMap(User::getId, Functions.identity()));
            }
            if (CollectionUtils.isNotEmpty(deptIds)) {
                List<Organization> organizations = organizationMapper.queryByIds(deptIds);
                orgId2OrganizationMap = organizations.stream().collect(Collectors.toMap(Organization::getId, Functions.identity()));
            }
            for (SmsTemplate smsTemplate : smsTemplates) {
                // A template with no scope rows gets null from the map, and that null is what from
                // receives for it.
                resultList.add(SmsTemplateRespDto.from(smsTemplate, smsTemplateId2UseScopesMap.get(smsTemplate.getId()),
                        userId2UserMap, orgId2OrganizationMap));
            }
        }
        //分页
        if (params.getPageDto() != null) {
            // The total comes from a separate count query with the same params, while curPageCount
            // is the size of this page; with no page object, no count query runs.
            params.getPageDto().setCount(smsTemplateMapper.queryCount(params));
            params.getPageDto().setCurPageCount(resultList.size());
        }
        return resultList;
    }

    /**
     * Option list.
     *
     * @return the list
     */
    @Override
    public List<SmsTemplateOptionRespDto> optionList() {
        // Offers only templates that passed audit, filtered by the current user. When the user has
        // an org node, that node plus its parent nodes from OrgService go to the option query as
        // nodeIds; e.g. node 12 with parents [5, 1] gives [12, 5, 1]. A user without a node gets
        // no node filter.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        SmsTemplateQueryParams params = new SmsTemplateQueryParams();
        params.setBizId(userInfo.getBizId());
        params.setAuditStatus(AuditStatusEnum.PASS.getValue());
        params.setUserId(userInfo.getId());
        User user = userMapper.getUserInfoById(userInfo.getId());
        if (Objects.nonNull(user.getNodeId())) {
            //下拉选择节点配置和组织架构
            List<Long> nodeIds = Lists.newArrayList();
            nodeIds.add(user.getNodeId());
            List<Long> pidIds = orgService.getParentNodeIdsByBizIdAndNodeId(userInfo.getBizId(), user.getNodeId());
            if (CollectionUtils.isNotEmpty(pidIds)) {
                nodeIds.addAll(pidIds);
            }
            params.setNodeIds(nodeIds);
        }
        List<SmsTemplate> smsTemplates = smsTemplateMapper.optionList(params);
        List<SmsTemplateOptionRespDto> resultList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(smsTemplates)) {
            for (SmsTemplate smsTemplate :
                    smsTemplates) {
                resultList.add(SmsTemplateOptionRespDto.to(smsTemplate));
            }
        }
        return resultList;
    }

    /**
     * Runs in one transaction rolled back on any exception, so the row update, scope delete and
     * scope re-insert commit together. Partner calls already made are not undone by that rollback.
     * A template not found for this business is logged and the call returns without error.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modTemplate(SmsTemplateReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        reqDto.validateAddParams(currentUserInfo);
        Long bizId = currentUserInfo.getBizId();
        log.info("mod template : {}", reqDto);
        // The lookup probe carries both id and bizId, so an id belonging to another business is
        // not found.
        SmsTemplate template = SmsTemplate.builder().id(reqDto.getId()).bizId(bizId).build();
        SmsTemplate smsTemplate = smsTemplateMapper.selectOne(template);
        // 模板不存在
        if (ObjectUtils.isEmpty(smsTemplate)) {
            log.info("template not found, bizId:{}, id:{}", template.getBizId(), template.getId());
            return;
        }
        // 模板内容不一致，删除模板
        if (!smsTemplate.getContent().equals(reqDto.getContent())) {
            // 重新上传模板
            Map<String, String> uploadParams = getTemplateUploadParams(reqDto.getContent());
            // Only changed content reaches the partner; with the same content the remote id and
            // audit status stay as loaded and only the local fields below change.
            JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, templateUploadUrl, uploadParams);
            String bjyTemplateId = jsonObject.getJSONObject("data").getString(TEMPLATE_ID);
            // If the upload returns no id, this throws and the transaction rolls back the local
            // update. The old remote template is deleted only after the upload succeeds.
            Preconditions.checkArgument(!StringUtils.isEmpty(bjyTemplateId), "模板上传失败");
            // 删除模板
            if (StringUtils.isNotBlank(smsTemplate.getBjyTemplateId())) {
                // The old remote template is deleted only when a remote id was stored on the row.
                Map<String, String> deleteParams = getTemplateDeleteParams(smsTemplate.getBjyTemplateId());
                bjyPartnerService.bjyPost(bizId, templateDeleteUrl, deleteParams);
            }
            // 模板修改过，重新审核
            smsTemplate.setBjyTemplateId(bjyTemplateId);
            smsTemplate.setAuditStatus(AuditStatusEnum.WAIT.getValue());
        }
        smsTemplate.setContent(reqDto.getContent());
        smsTemplate.setSignatureId(reqDto.getSignatureId());
        smsTemplate.setName(reqDto.getName());
        smsTemplate.setUpdateTime(new Date());
        smsTemplate.setUpdateBy(currentUserInfo.getId());
        // Acquisition link ids are stored as a JSON array string, e.g. a list of 4 and 9 becomes
        // "[4,9]".
        smsTemplate.setWeworkAcquisitionLinks(JSONObject.toJSONString(reqDto.getAcquisitionLinkIds()));
        // updateByPrimaryKey writes the whole loaded entity, so columns not set above keep their
        // loaded values.
        smsTemplateMapper.updateByPrimaryKey(smsTemplate);
        // 删除旧使用范围
        useScopeMapper.deleteByBizIdAndSmsTemplateId(bizId, smsTemplate.getId());
        // Scopes are replaced, not merged: all old rows for the template go first, then the
        // request's departments and users are saved, so a request with neither leaves the template
        // with no scopes.
        addSaveUseScope(reqDto.getDeptIds(), reqDto.getUserIds(), currentUserInfo, smsTemplate.getId());
    }

    /**
     * Soft-deletes a template of the current business by setting isDeleted to 1 and removing its
     * scopes. The partner delete runs before the local update, so if that call throws, the row
     * stays undeleted.
     */
    @Override
    public void delTemplate(SmsTemplateReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        // Unlike add and modify, only the id is checked here; no other request field is read.
        Preconditions.checkArgument(Objects.nonNull(reqDto.getId()), "id不能为空");
        log.info("delTemplate reqDto:{}, bizId:{}, corpId:{}", reqDto, bizId, corpId);
        SmsTemplate template = SmsTemplate.builder().id(reqDto.getId()).bizId(bizId).build();
        SmsTemplate smsTemplate = smsTemplateMapper.selectOne(template);
        // 模板不存在
        if (ObjectUtils.isEmpty(smsTemplate)) {
            log.info("template not found, bizId:{}, id:{}", template.getBizId(), template.getId());
            return;
        }
        // 删除模板
        smsTemplate.setIsDeleted(1);
        if (StringUtils.isNotBlank(smsTemplate.getBjyTemplateId())) {
            Map<String, String> params = getTemplateDeleteParams(smsTemplate.getBjyTemplateId());
            bjyPartnerService.bjyPost(bizId, templateDeleteUrl, params);
        }
        smsTemplateMapper.updateByPrimaryKey(smsTemplate);
        // 删除旧使用范围
        useScopeMapper.deleteByBizIdAndSmsTemplateId(bizId, smsTemplate.getId());
    }

    /**
     * Polls the partner for every template still waiting, across all businesses. Waiting rows are
     * grouped by bizId because each partner call is made for one business. Blank remote ids are
     * dropped, and the rest go out at most ID_LIMIT per request.
     */
    @Override
    public void updateAuditStatus() {
        log.info("updateAuditStatus ");
        // The probe sets only auditStatus, so the select is not limited to any business.
        SmsTemplate template = SmsTemplate.builder().auditStatus(AuditStatusEnum.WAIT.getValue()).build();
        List<SmsTemplate> smsTemplates = smsTemplateMapper.select(template);
        if (CollectionUtils.isEmpty(smsTemplates)) {
            log.info("wait audit template not found, return");
            return;
        }
        // 一个bizId调用一次，每次最多100个模板
        Map<Long, List<SmsTemplate>> bizTemplates = smsTemplates.stream().collect(Collectors.groupingBy(SmsTemplate::getBizId));
        for (Map.Entry<Long, List<SmsTemplate>> templateEntry : bizTemplates.entrySet()) {
            // 待审核模板集合
            Long bizId = templateEntry.getKey();
            List<SmsTemplate> templates = templateEntry.getValue();
            if (CollectionUtils.isEmpty(templates)) {
                log.info("wait audit template not found bizId:{}, return", bizId);
                continue;
            }
            // Templates without a remote id cannot be queried at the partner and are left out of
            // the request.
            List<String> bjyTemplateIds = templates.stream().map(SmsTemplate::getBjyTemplateId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(bjyTemplateIds)) {
                log.info("wait audit template bjyTemplateIds is empty bizId:{}, return", bizId);
                continue;
            }
            // 每100个模板查询一次
            int size = bjyTemplateIds.size();
            if (size <= ID_LIMIT) {
                Map<String, String> params = getTemplateInfoParams(bjyTemplateIds);
                JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, templateInfoUrl, params);
                // 更新模板审核状态
                updateTemplateStatus(jsonObject);
            } else {
                // Walks fixed slices; e.g. 250 ids give subList(0,100), subList(100,200) and
                // subList(200,250), after which num reaches 300 and ends the loop. Math.min keeps
                // the last end index inside the list. Each slice's result is applied before the
                // next call, so earlier slices stay saved if a later call throws.
                int num = 0;
                while (num < size) {
                    int temp = Math.min(num + ID_LIMIT, size);
                    List<String> idsTemp = bjyTemplateIds.subList(num, temp);
                    num += ID_LIMIT;
                    Map<String, String> params = getTemplateInfoParams(idsTemp);
                    JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, templateInfoUrl, params);
                    // 更新模板审核状态
                    updateTemplateStatus(jsonObject);
                }
            }

        }
    }

    /**
     * 更新模板审核状态
     *
     * @param jsonObject 接口返回内容
     */
    private void updateTemplateStatus(JSONObject jsonObject) {
        // Parses data as a list of remote template states and bulk-updates local rows by remote
        // id. States equal to PASS become PASS, those equal to REJECT become REJECT, and any other
        // state stays waiting for a later poll. An IOException while parsing is logged and handled
        // like an empty list.
        log.info("updateTemplateStatus jsonObject:{}", jsonObject);
        List<BjyTemplateDto> templateDtos = null;
        try {
            templateDtos = JacksonUtil.str2List(jsonObject.getString("data"), BjyTemplateDto.class);
        } catch (IOException e) {
            log.info("updateTemplateStatus str2List error ", e);
        }
        if (CollectionUtils.isEmpty(templateDtos)) {
            log.info("updateTemplateStatus templateDtos is empty , return");
            return;
        }
        // 通过
        List<String> passIds = templateDtos.stream().filter(bjyTemplateDto -> Integer.parseInt(bjyTemplateDto.getState()) == AuditStatusEnum.PASS.getValue()).map(BjyTemplateDto::getTemplateid).collect(Collectors.toList());
        // 未通过
        List<String> rejectIds = templateDtos.stream().filter(bjyTemplateDto -> Integer.parseInt(bjyTemplateDto.getState()) == AuditStatusEnum.REJECT.getValue()).map(BjyTemplateDto::getTemplateid).collect(Collectors.toList());
        // Each update matches on remote id alone, with no bizId condition, and the template passed
        // in sets only the audit status.
        if (CollectionUtils.isNotEmpty(passIds)) {
            // 已通过
            SmsTemplate template = SmsTemplate.builder().auditStatus(AuditStatusEnum.PASS.getValue()).build();
            SmsTemplateCriteria smsTemplateCriteria = new SmsTemplateCriteria();
            smsTemplateCriteria.createCriteria().andBjyTemplateIdIn(passIds);
            smsTemplateMapper.updateByExampleSelective(template, smsTemplateCriteria);
        }
        if (CollectionUtils.isNotEmpty(rejectIds)) {
            // 未通过
            SmsTemplate rejectTemplate = SmsTemplate.builder().auditStatus(AuditStatusEnum.REJECT.getValue()).build();
            SmsTemplateCriteria rejectSmsTemplateCriteria = new SmsTemplateCriteria();
            rejectSmsTemplateCriteria.createCriteria().andBjyTemplateIdIn(rejectIds);
            smsTemplateMapper.updateByExampleSelective(rejectTemplate, rejectSmsTemplateCriteria);
        }
    }

    /**
     * For each binding of the configured app whose config holds a signature list of id/name
     * objects, rewrites that list to just the names. It then replaces the signatureId on each
     * template of that business with the name the id maps to.
     */
    @Override
    public void backfill() {
        List<AppBindings> bindingsList = bindingsMapper.select(AppBindings.builder().appCode(appCode).build());
        String key = "signature";
        for (AppBindings bindings : bindingsList) {
            String configJson = bindings.getConfigJson();
            if (StringUtils.isEmpty(configJson)) {
                continue;
            }
            Map<String, Object> map = JacksonUtil.toMap(bindings.getConfigJson());
            if (MapUtils.isEmpty(map) || !map.containsKey(key)) {
                continue;
            }
            String signature = String.valueOf(map.get(key));
            // A plain substring test on the value's string form decides whether the entries still
            // carry ids; values without that text are skipped.
            if (!signature.contains("id")) {
                continue;
            }
            List<StrIdAndNameDto> strIdAndNames = JSONObject.parseArray(JSONObject.toJSONString(map.get(key)), StrIdAndNameDto.class);
            log.info("backfill, strIdAndNames:{}", strIdAndNames);
            if (CollectionUtils.isEmpty(strIdAndNames)) {
                continue;
            }
            // Collectors.toMap throws IllegalStateException if two entries share an id.
            Map<String, String> nameMap = strIdAndNames.stream().collect(Collectors.toMap(StrIdAndNameDto::getId, StrIdAndNameDto::getName));
            List<String> names = strIdAndNames.stream().map(StrIdAndNameDto::getName).collect(Collectors.toList());
            // E.g. a signature of entries (s1, A) and (s2, B) is written back as [A, B], while the
            // config's other keys are kept.
            map.put(key, names);
            log.info("backfill, JacksonUtil.obj2Str(map):{}", JacksonUtil.obj2Str(map));
            bindings.setConfigJson(JacksonUtil.obj2Str(map));
            bindings.setUpdateTime(new Date());
            bindingsMapper.updateByPrimaryKeySelective(bindings);
            // The probe sets only bizId, so every template of the business is rewritten, deleted
            // ones included.
            List<SmsTemplate> templates = smsTemplateMapper.select(SmsTemplate.builder().bizId(bindings.getBizId()).build());
            if (CollectionUtils.isEmpty(templates)) {
                log.info("template not found, continue");
                continue;
            }
            for (SmsTemplate template : templates) {
                // 签名改为名称
                template.setSignatureId(nameMap.get(template.getSignatureId()));
                template.setUpdateTime(new Date());
                smsTemplateMapper.updateByPrimaryKeySelective(template);
            }
        }
    }

    /**
     * Per business customer, re-uploads each non-deleted template whose remote id is the empty
     * string. On success it stores the new remote id, resets the audit status to WAIT and records
     * the update under user -1.
     */
    @Override
    public void templateUpload() {
        log.info("templateUpload");
        // This runs on the common fork-join pool and the caller gets no future. A failed upload is
        // logged and skips only that template; any other exception ends the job silently.
        CompletableFuture.runAsync(() -> {
            List<BusinessCustomer> businessCustomers = businessCustomerMapper.selectAll();
            for (BusinessCustomer businessCustomer : businessCustomers) {
                SmsTemplateCriteria templateCriteria = new SmsTemplateCriteria();
                // The criteria matches the empty string exactly, so a row whose remote id is null
                // is not selected.
                templateCriteria.createCriteria().andBizIdEqualTo(businessCustomer.getId())
                        .andBjyTemplateIdEqualTo("")
                        .andIsDeletedEqualTo(0);
                List<SmsTemplate> smsTemplates = smsTemplateMapper.selectByExample(templateCriteria);
                if (CollectionUtils.isEmpty(smsTemplates)) {
                    log.info("wait upload template not found bizId:{}, continue", businessCustomer.getId());
                    continue;
                }
                for (SmsTemplate smsTemplate : smsTemplates) {
                    // 重新上传模板
                    Map<String, String> uploadParams = getTemplateUploadParams(smsTemplate.getContent());
                    JSONObject jsonObject;
                    try {
                        jsonObject = bjyPartnerService.bjyPost(smsTemplate.getBizId(), templateUploadUrl, uploadParams);
                    } catch (Exception e) {
                        log.error("upload template error bizId:{}, id:{}, continue", smsTemplate.getBizId(), smsTemplate.getId(), e);
                        continue;
                    }
                    // A response without a data object is treated like a blank id: logged and
                    // skipped.
                    JSONObject data = jsonObject.getJSONObject("data");
                    String bjyTemplateId = data == null ? null : data.getString(TEMPLATE_ID);
                    if (StringUtils.isBlank(bjyTemplateId)) {
                        log.warn("upload template fail content:{},bizId:{}, continue", smsTemplate.getContent(), smsTemplate.getBizId());
                        continue;
                    }
                    // 模板上传成功，等待审核
                    smsTemplate.setBjyTemplateId(bjyTemplateId);
                    smsTemplate.setAuditStatus(AuditStatusEnum.WAIT.getValue());
                    smsTemplate.setUpdateTime(new Date());
                    smsTemplate.setUpdateBy(-1L);
                    smsTemplateMapper.updateByPrimaryKeySelective(smsTemplate);
                }
            }

        });
    }

    /**
     * Upload request body carrying only the content; like the other two builders it uses a
     * TreeMap, so keys come out in sorted order.
     */
    private Map<String, String> getTemplateUploadParams(String content) {
        Map<String, String> map = new TreeMap<>();
        map.put("content", content);
        return map;
    }

    private Map<String, String> getTemplateDeleteParams(String bjyTemplateId) {
        Map<String, String> map = new TreeMap<>();
        // A single remote id is sent per delete call here, under the plural key.
        map.put("template_ids", bjyTemplateId);
        return map;
    }

    private Map<String, String> getTemplateInfoParams(List<String> bjyTemplateIds) {
        Map<String, String> map = new TreeMap<>();
        // Ids are comma-joined, e.g. [a1, b2] becomes "a1,b2"; updateAuditStatus keeps each list
        // at ID_LIMIT or fewer.
        map.put("template_ids", StringUtils.join(bjyTemplateIds.toArray(), ","));
        return map;
    }


    /**
     * 保存使用范围
     */
    private void addSaveUseScope(List<String> deptNums, List<String> userNums, CurrentUserInfo userInfo, Long smsTemplateId) {
        // Resolves department and user nums to ids within the current business and inserts one
        // scope row per id. It returns early only when both lists are empty, so a single empty
        // list is still passed to its mapper.
        if (CollectionUtils.isEmpty(deptNums) && CollectionUtils.isEmpty(userNums)) {
            return;
        }
        Date curTime = new Date();
        List<SmsTemplateUseScope> useScopes = Lists.newArrayList();
        List<Long> orgIds = organizationMapper.queryIdsByNums(userInfo.getBizId(), deptNums);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            for (Long orgId : orgIds) {
                SmsTemplateUseScope useScope = buildSmsTemplateUseScope(userInfo.getBizId(), userInfo.getId(), smsTemplateId,
                        orgId, SmsTemplateUseScopeEnum.DEPT.getValue(), curTime);
                useScopes.add(useScope);
            }
        }
        List<Long> userIds = userMapper.queryUserIdsByNums(userInfo.getBizId(), userNums);
        if (CollectionUtils.isNotEmpty(userIds)) {
            for (Long userId : userIds) {
                SmsTemplateUseScope useScope = buildSmsTemplateUseScope(userInfo.getBizId(), userInfo.getId(), smsTemplateId,
                        userId, SmsTemplateUseScopeEnum.USER.getValue(), curTime);
                useScopes.add(useScope);
            }
        }
        if (CollectionUtils.isNotEmpty(useScopes)) {
            // Each batch is one insert call of at most 200 rows; e.g. 450 rows make three inserts
            // of 200, 200 and 50.
            Lists.partition(useScopes, 200)
                    .forEach(pus -> useScopeMapper.batchInsert(pus));
        }
    }

    /**
     * 构建使用范围对象
     */
    private SmsTemplateUseScope buildSmsTemplateUseScope(Long bizId, Long userId, Long smsTemplateId,
                                                         Long fkId, Integer fkType, Date curTime) {
        // Creator and updater are both the given user with the same timestamp, each row draws its
        // own num from idGen, and isDeleted starts at 0.
        SmsTemplateUseScope useScope = new SmsTemplateUseScope();
        useScope.setNum(idGen.getNum());
        useScope.setBizId(bizId);
        useScope.setSmsTemplateId(smsTemplateId);
        useScope.setFkId(fkId);
        useScope.setFkType(fkType);
        useScope.setCreateBy(userId);
        useScope.setCreateTime(curTime);
        useScope.setUpdateBy(userId);
        useScope.setUpdateTime(curTime);
        useScope.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return useScope;
    }
}

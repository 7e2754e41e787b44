/*
 * Maintains the per-corp list of customer stages and, for end-type stages, their end reasons. list
 * reads both tables for the user's biz and corp and nests reasons under end stages. addOrMod
 * treats the request as the full desired list: it compares it with the stored stages and reasons
 * and batches inserts, updates and deletes in one transaction. Because new end stages need ids
 * before their reasons can be added, it re-reads the stages after inserting. baseValidate and
 * validate guard the entry points, and buildKey gives the stage-reason key both sides of the
 * comparison share.
 */
package com.syrizo.scrm.system.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.CustomerStageReason;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.system.dto.request.CustomerStageModReqDto;
import com.syrizo.scrm.system.dto.response.CustomerStageReasonDto;
import com.syrizo.scrm.system.dto.response.CustomerStageRespDto;
import com.syrizo.scrm.system.service.CustomerStageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomerStageServiceImpl implements CustomerStageService {

    private static final Logger log = LoggerFactory.getLogger(CustomerStageServiceImpl.class);

    /**
     * Stage type codes: 1 for in-progress stages, 2 for end stages; any other type passes validate
     * without type-specific checks.
     */
    private static final int STAGE_TYPE_FLOWING = 1 ;
    private static final int STAGE_TYPE_END = 2 ;
    /**
     * The one locked stage name: it may exist only as an in-progress stage, must be
     * non-modifiable, and cannot be added when a stage of that name is already stored.
     */
    private static final String UNENABLE_EDIT_STAGE_NAME = "已成单";
    /**
     * Values for unableMod: 0 means the stage may be edited, 1 means it may not.
     */
    private static final int ENABLE_MOD_YES = 0 ;
    private static final int ENABLE_MOD_NO = 1 ;

    @Autowired
    private CustomerStageMapper customerStageMapper;

    @Autowired
    private CustomerStageReasonMapper customerStageReasonMapper;

    @Override
    public List<CustomerStageRespDto> list() {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("addOrMod: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());
        List<CustomerStage> customerStages = customerStageMapper.queryStageList(currentUserInfo.getBizId(), currentUserInfo.getCorpId());

        // With no stages the reason query is skipped and an empty list is returned.
        if (CollectionUtils.isEmpty(customerStages)) {
            log.info("list : customerStages is null");
            return Collections.emptyList();
        }
        List<CustomerStageReason> customerStageReasons = customerStageReasonMapper.queryReasonList(currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        // Reasons are grouped by stage id so each stage's reasons come from one map lookup;
        // reasons belonging to stages that are not end-type are ignored below.
        Map<Long, List<CustomerStageReason>> stageReasonMap = customerStageReasons.stream().collect(Collectors.groupingBy(CustomerStageReason::getStageId));
        List<CustomerStageRespDto> stageRespDtos = new ArrayList<>();
        for (CustomerStage stage : customerStages) {
            CustomerStageRespDto respDto = new CustomerStageRespDto();
            respDto.setId(stage.getId());
            respDto.setType(stage.getType());
            respDto.setStageName(stage.getStageName());
            respDto.setStageValue(stage.getStageValue());
            respDto.setOrder(stage.getOrder());
            respDto.setUnableMod(stage.getUnableMod());
            // Only end stages get a reasons list, and only when they have at least one reason;
            // otherwise reasons is left at its default.
            if (stage.getType() == STAGE_TYPE_END) {
                List<CustomerStageReason> reasons = stageReasonMap.get(stage.getId());
                if (CollectionUtils.isNotEmpty(reasons)) {
                    List<CustomerStageReasonDto> reasonDtos = Lists.newArrayList();
                    for (CustomerStageReason reason : reasons) {
                        CustomerStageReasonDto reasonDto = new CustomerStageReasonDto();
                        reasonDto.setReason(reason.getReason());
                        reasonDto.setStageReasonId(reason.getId());
                        reasonDtos.add(reasonDto);
                    }
                    respDto.setReasons(reasonDtos);
                }
            }
            stageRespDtos.add(respDto);
        }
        log.info("list stageRespDtos : {}", stageRespDtos);
        return stageRespDtos;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addOrMod(List<CustomerStageModReqDto> list) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("addOrMod: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());
        validate(list);
        // key = 阶段id
        Map<Long, CustomerStageModReqDto> dtoMap = list.stream().collect(Collectors.toMap(CustomerStageModReqDto::getId, a -> a, (k1, k2) -> k2));
        // key = aa_bb, aa=阶段id，bb=结束原因id
        Set<String> reasonDtoSet = new HashSet<>();
        // dtoMap above keys the requested stages by id, with a later duplicate replacing an
        // earlier one. This loop collects a stageId_reasonId key for every requested reason. A
        // reason without an id yields a key ending in null, which matches no stored reason, so it
        // never keeps an existing row.
        for (CustomerStageModReqDto dto : list) {
            List<CustomerStageReasonDto> reasonDtos = dto.getReasons();
            if (CollectionUtils.isNotEmpty(reasonDtos)) {
                reasonDtos.stream().map(reasonDto -> buildKey(dto.getId(), reasonDto.getStageReasonId())).forEach(reasonDtoSet::add);
            }
        }

        List<CustomerStage> customerStages = customerStageMapper.queryStageList(currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        List<CustomerStageReason> customerStageReasons = customerStageReasonMapper.queryReasonList(currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        // Stored stages are indexed by id, to tell known ids from unknown ones, and by name, to
        // detect an existing locked stage; on duplicate keys the later entry wins.
        Map<Long, CustomerStage> stageMap = customerStages.stream().collect(Collectors.toMap(CustomerStage::getId, a -> a, (k1, k2) -> k2));
        Map<String, CustomerStage> stageNameMap = customerStages.stream().collect(Collectors.toMap(CustomerStage::getStageName, a -> a, (k1, k2) -> k2));
        // Stored reasons are keyed the same way as reasonDtoSet, e.g. stage 7 with reason 3 gives
        // 7_3, so request and database entries compare directly.
        Map<String, List<CustomerStageReason>> stageReasonMap = customerStageReasons.stream().collect(Collectors.groupingBy(item -> buildKey(item.getStageId(), item.getId())));

        List<CustomerStage> insertStageList = Lists.newArrayList();
        List<CustomerStage> updateStageList = Lists.newArrayList();
        List<CustomerStageReason> insertReasonList = Lists.newArrayList();
        List<CustomerStageReason> updateReasonList = Lists.newArrayList();
        Set<Long> deleteStageSet = new HashSet<>();
        Set<Long> deleteStageReasonSet = new HashSet<>();
        List<CustomerStageModReqDto> newEndStageList = Lists.newArrayList();
        // A stored stage whose id is absent from the request is deleted, because the request
        // replaces the whole list.
        for (CustomerStage stage : customerStages) {
            if (!dtoMap.containsKey(stage.getId())) {
                deleteStageSet.add(stage.getId());
            }
        }
        // A stored reason is deleted unless the request lists it under the same stage; sending
        // reason 3 under stage 8 when it is stored under 7 gives 8_3, so the stored 7_3 row is
        // deleted.
        for (CustomerStageReason reason : customerStageReasons) {
            String key = buildKey(reason.getStageId(), reason.getId());
            if (!reasonDtoSet.contains(key)) {
                deleteStageReasonSet.add(reason.getId());
            }
        }

        for (CustomerStageModReqDto reqDto : list) {
            log.info("addOrMod: reqDto:{}", JSON.toJSONString(reqDto));
            // No id means a new stage.
            if (Objects.isNull(reqDto.getId())) {
                if (UNENABLE_EDIT_STAGE_NAME.equals(reqDto.getStageName())) {
                    // A new locked stage is rejected if a stage of that name is already stored.
                    Preconditions.checkArgument(!stageNameMap.containsKey(reqDto.getStageName()), "'已成单'已存在，不能新增");
                }
                insertStageList.add(newStage(reqDto, currentUserInfo));
                // New end stages with reasons are set aside, because their reasons need the stage
                // id that exists only after the insert.
                if (reqDto.getType() == STAGE_TYPE_END && CollectionUtils.isNotEmpty(reqDto.getReasons())) {
                    newEndStageList.add(reqDto);
                }
            } else {
                // An id not among this biz and corp's stored stages is left out of the update
                // batch.
                if (stageMap.containsKey(reqDto.getId())) {
                    updateStageList.add(newStage(reqDto, currentUserInfo));
                }
                // Reason handling here runs whether or not the id matched a stored stage above.
                if (reqDto.getType() == STAGE_TYPE_END) {
                    List<CustomerStageReasonDto> reasonDtos = reqDto.getReasons();
                    if (CollectionUtils.isNotEmpty(reasonDtos)) {
                        for (CustomerStageReasonDto reasonDto : reasonDtos) {
                            // 如果没有reasonId，则新增，否则更新
                            String key = buildKey(reqDto.getId(), reasonDto.getStageReasonId());
                            if (Objects.isNull(reasonDto.getStageReasonId())) {
                                insertReasonList.add(newStageReason(reqDto, reasonDto));
                            } else {
                                // A reason id is updated only when that exact stage-reason pair is
                                // stored; otherwise it is dropped, and the stored row is deleted
                                // if its key is not in reasonDtoSet.
                                if (stageReasonMap.containsKey(key)) {
                                    updateReasonList.add(newStageReason(reqDto, reasonDto));
                                }
                            }
                        }
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(insertStageList)) {
            // batchInsert runs before the follow-up query, so the new rows are visible to that
            // query inside the same transaction.
            customerStageMapper.batchInsert(insertStageList);
            if (CollectionUtils.isNotEmpty(newEndStageList)) {
                // 新增的结束阶段需取得入库后的阶段id，再新增其结束原因
                Map<String, Long> newStageIdMap = customerStageMapper.queryStageList(currentUserInfo.getBizId(), currentUserInfo.getCorpId()).stream()
                        .filter(s -> !stageMap.containsKey(s.getId()))
                        .collect(Collectors.toMap(CustomerStage::getStageName, CustomerStage::getId, (k1, k2) -> k2));
                // New stage ids are found by re-reading the stages, dropping those that were
                // already in stageMap, and matching by name. validate requires distinct names in
                // the request, so each name maps to one new row; a name with no new row is
                // skipped.
                for (CustomerStageModReqDto reqDto : newEndStageList) {
                    Long newStageId = newStageIdMap.get(reqDto.getStageName());
                    if (Objects.isNull(newStageId)) {
                        continue;
                    }
                    for (CustomerStageReasonDto reasonDto : reqDto.getReasons()) {
                        CustomerStageReason stageReason = newStageReason(reqDto, reasonDto);
                        // newStageReason copies the request's ids, so the id is cleared to force
                        // an insert and the stage id is replaced by the newly stored one.
                        stageReason.setId(null);
                        stageReason.setStageId(newStageId);
                        insertReasonList.add(stageReason);
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(updateStageList)) {
            customerStageMapper.batchUpdate(updateStageList);
        }
        log.info("addOrMod: deleteStageSet:{}", deleteStageSet);
        if (CollectionUtils.isNotEmpty(deleteStageSet)) {
            // Stage deletes, and the reason deletes below, are limited to the user's biz and corp
            // and also receive the user id.
            customerStageMapper.batchDelete(currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId(), deleteStageSet);
        }
        if (CollectionUtils.isNotEmpty(insertReasonList)) {
            // Reasons are inserted after the stage writes, so reasons for new end stages already
            // carry their stored stage ids.
            customerStageReasonMapper.batchInsert(insertReasonList);
        }
        if (CollectionUtils.isNotEmpty(updateReasonList)) {
            customerStageReasonMapper.batchUpdate(updateReasonList);
        }
        log.info("addOrMod: deleteStageReasonSet:{}", deleteStageReasonSet);
        if (CollectionUtils.isNotEmpty(deleteStageReasonSet)) {
            customerStageReasonMapper.batchDelete(currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId(), deleteStageReasonSet);
        }

    }

    /**
     * Builds the entity for both insert and update; the id is copied only when present, so new
     * stages get theirs from the database.
     */
    private CustomerStage newStage(CustomerStageModReqDto dto, CurrentUserInfo userInfo) {
        CustomerStage stage = new CustomerStage();
        if (Objects.nonNull(dto.getId())) {
            stage.setId(dto.getId());
        }
        stage.setType(dto.getType());
        stage.setOrder(dto.getOrder());
        stage.setStageValue(dto.getStageValue());
        // The locked name always gets unableMod 1, whatever the request sends.
        if (UNENABLE_EDIT_STAGE_NAME.equals(dto.getStageName())) {
            stage.setStageName(UNENABLE_EDIT_STAGE_NAME);
            stage.setUnableMod(ENABLE_MOD_NO);
        } else {
            stage.setStageName(dto.getStageName());
            stage.setUnableMod(dto.getUnableMod());
        }
        // Create and update audit fields are filled on every call, the update path included.
        stage.setCreateBy(userInfo.getId());
        stage.setCreateTime(new Date());
        stage.setUpdateBy(userInfo.getId());
        stage.setUpdateTime(new Date());
        stage.setCorpId(userInfo.getCorpId());
        stage.setBizId(userInfo.getBizId());
        // Rows are written as not deleted.
        stage.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return stage;
    }

    /**
     * Fills a reason entity whose stage id comes from the stage request, which is null for a new
     * stage, so that caller overwrites it. Audit and tenant fields come from a fresh
     * getCurrentUser call rather than from a user passed in.
     */
    private CustomerStageReason newStageReason(CustomerStageModReqDto stageDto, CustomerStageReasonDto dto) {
        CustomerStageReason stageReason = new CustomerStageReason();
        if (Objects.nonNull(dto.getStageReasonId())) {
            stageReason.setId(dto.getStageReasonId());
        }
        stageReason.setReason(dto.getReason());
        stageReason.setStageId(stageDto.getId());
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        stageReason.setCreateBy(userInfo.getId());
        stageReason.setCreateTime(new Date());
        stageReason.setUpdateBy(userInfo.getId());
        stageReason.setUpdateTime(new Date());
        stageReason.setIsDeleted(NumberUtils.INTEGER_ZERO);
        stageReason.setCorpId(userInfo.getCorpId());
        stageReason.setBizId(userInfo.getBizId());
        return stageReason;
    }

    /**
     * Fails with IllegalArgumentException unless a logged-in user has a biz id and a non-blank
     * corp id; both public methods start here, so the later queries are always limited to that biz
     * and corp.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo),"当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()),"当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * Rejects an empty list, then runs each item's own validate before the type rules.
     */
    private void validate(List<CustomerStageModReqDto> list) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(list), "输入参数为空");
        for (CustomerStageModReqDto dto : list) {
            dto.validate();
            // 校验参数
            if (dto.getType() == STAGE_TYPE_FLOWING) {
                // In-progress stages need a non-blank stageValue and must send reasons as null,
                // not just empty; the locked name must be non-modifiable and every other
                // in-progress stage modifiable.
                Preconditions.checkArgument(StringUtils.isNotBlank(dto.getStageValue()), "跟进中阶段名不能为空");
                Preconditions.checkArgument(Objects.isNull(dto.getReasons()), "跟进中结束原因必须为null");
                if (Objects.equals(dto.getStageName(), UNENABLE_EDIT_STAGE_NAME)) {
                    Preconditions.checkArgument(Objects.equals(dto.getUnableMod(), ENABLE_MOD_NO), "跟进中'已成单'必须是不可修改的");
                } else {
                    Preconditions.checkArgument(Objects.equals(dto.getUnableMod(), ENABLE_MOD_YES), "跟进中非'已成单'必须是可修改的");
                }
            } else if (dto.getType() == STAGE_TYPE_END) {
                // End stages may not use the locked name and must be modifiable.
                Preconditions.checkArgument(!Objects.equals(dto.getStageName(), UNENABLE_EDIT_STAGE_NAME), "结束阶段定义不能为'已成单'");
                Preconditions.checkArgument(Objects.equals(dto.getUnableMod(), ENABLE_MOD_YES), "结束阶段必须是可编辑的");
            }
            List<CustomerStageReasonDto> reasonDtos = dto.getReasons();
            if (CollectionUtils.isNotEmpty(reasonDtos)) {
                // The blank check runs first, so the length check never meets a null reason. A
                // distinct count equal to the size means no repeated text, and each stage may have
                // at most 10 reasons.
                Preconditions.checkArgument(reasonDtos.stream().filter(a -> StringUtils.isBlank(a.getReason())).count() <= 0, "结束原因不能为空");
                Preconditions.checkArgument(reasonDtos.stream().filter(a -> a.getReason().length() > 500).count() <= 0, "结束原因字符不能超过500");
                Preconditions.checkArgument(reasonDtos.stream().map(CustomerStageReasonDto::getReason).collect(Collectors.toList()).stream().distinct().count() >= reasonDtos.size(), "结束原因不能重复");
                Preconditions.checkArgument(reasonDtos.size() <= 10, "结束原因不能大于10个");
            }
        }
        // At most 10 in-progress stages are allowed, and their stageValues must be unique: values
        // A, B, A give a set of 2 against a count of 3 and fail.
        long flowingCount = list.stream().filter(a -> a.getType() == STAGE_TYPE_FLOWING).count();
        Preconditions.checkArgument(flowingCount <= 10, "跟进中的阶段数量不能超过10个");
        Set<String> stageValueSet = list.stream().filter(a -> a.getType() == STAGE_TYPE_FLOWING).map(CustomerStageModReqDto::getStageValue).collect(Collectors.toSet());
        Preconditions.checkArgument(stageValueSet.size() == flowingCount,"跟进中的阶段名不能重复");
        // Stage names must be unique across the whole list, which addOrMod relies on when matching
        // new stages back by name.
        Preconditions.checkArgument(list.stream().map(CustomerStageModReqDto::getStageName).collect(Collectors.toSet()).size()>= list.size(),"阶段定义不能重复");
    }

    /**
     * Composite key, e.g. ids 7 and 3 give 7_3, and a null reason id gives 7_null.
     */
    private String buildKey(Long stageId, Long stageReasonId) {
        return stageId + "_" + stageReasonId;
    }

}

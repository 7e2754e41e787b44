/*
 * Manages each corp's sensitive-word groups and reports on quality-check hits stored by the log
 * query service. Writes go through qualityAddAndMod and qualityDel. They run in a transaction,
 * reconcile a group's keyword rows and department-node rows against the request, then publish a
 * QUALITY_CHECK_WORD_CHANGE event with the biz and corp ids so listeners can reload. Read paths
 * first resolve the caller's manageable members with getManagerWeworkUserId and narrow them with
 * getFilteredWeworkUser. They then build a QualityCheckEsDto and query qualityLogQueryEsService
 * for logs or counts. The list, export and batch-notify paths share the target-lookup helpers and
 * getSendTargetName to enrich log rows.
 */
package com.syrizo.scrm.chat.check.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.chat.check.dto.req.BatchNotifyListReq;
import com.syrizo.scrm.chat.check.dto.req.QualityAddAndModReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckEsDto;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckListReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityDelReqDto;
import com.syrizo.scrm.chat.check.dto.resp.BatchNotifyListResp;
import com.syrizo.scrm.chat.check.dto.resp.QuaityCheckDateRespDto;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckNodeDetail;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckRespDto;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckWordDetail;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckWordRespDto;
import com.syrizo.scrm.chat.check.service.QualityLogQueryEsService;
import com.syrizo.scrm.chat.check.service.QualityWordCheckService;
import com.syrizo.scrm.common.dto.CorpSensitiveWordBehaviorDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.PublishPayloadDto;
import com.syrizo.scrm.common.enums.ConversationTypeEnum;
import com.syrizo.scrm.common.enums.PublishPayloadType;
import com.syrizo.scrm.common.enums.QualityBehaviorType;
import com.syrizo.scrm.common.enums.QualityCheckType;
import com.syrizo.scrm.common.enums.QualitySenderType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLogEs;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordEs;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroup;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroupNode;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWords;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupNodeMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordsMapper;
import com.syrizo.scrm.dal.system.dto.OrgQueryParams;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 质检
 */
@Service
public class QualityWordCheckServiceImpl implements QualityWordCheckService {

    private static final Logger log = LoggerFactory.getLogger(QualityWordCheckServiceImpl.class);

    /**
     * 敏感词导出表格标题
     */
    private static final String QUALITY_HEADER_TITLE = "敏感词分析表";

    /**
     * 敏感词导出表头
     */
    private static final String[] QUALITY_HEADERS = new String[]{"发送成员", "发送对象", "对象类型",
            "敏感词", "发送内容", "发送状态", "发送时间"};


    /**
     * Column headers used instead of QUALITY_HEADERS when the sender type is WEWORK_CONTACT;
     * export then writes the customer (target name) in column 0 and the member in column 1, the
     * reverse of the default order.
     */
    private static final String[] QUALITY_HEADERS_2 = new String[]{"客户", "成员", "对象类型",
        "敏感词", "发送内容", "发送状态", "发送时间"};

    /**
     * 敏感行为导出表格标题
     */
    private static final String QUALITY_BEHAVIOR_HEADER_TITLE = "敏感行为分析表";

    /**
     * 敏感行为导出表头
     */
    private static final String[] QUALITY_BEHAVIOR_HEADERS = new String[]{"操作成员", "发操作对象",
            "对象类型", "敏感行为", "发送时间"};

    /**
     * Behavior-export counterpart of QUALITY_HEADERS_2, chosen for the WEWORK_CONTACT sender type
     * with the same customer-first column order.
     */
    private static final String[] QUALITY_BEHAVIOR_HEADERS_2 = new String[]{"客户", "成员",
        "对象类型", "敏感行为", "发送时间"};



    @Autowired
    private QualityCheckWordGroupMapper qualityCheckWordGroupMapper;

    @Autowired
    private QualityCheckBehaviorSettingMapper qualityCheckBehaviorSettingMapper;

    @Autowired
    private QualityCheckWordGroupNodeMapper qualityCheckWordGroupNodeMapper;

    @Autowired
    private QualityCheckWordsMapper qualityCheckWordsMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Autowired
    private OrganizationMapper organizationMapper;

    /**
     * Used only to publish the reload event after a group or its words and nodes change.
     */
    @Autowired
    private ApplicationContext context;

    @Autowired
    private OrgService orgService;

    /**
     * Maps external contact ids to customer numbers in qualityCheckListResp; failures of this
     * service are logged there and do not fail the list.
     */
    @Autowired
    private CcCustomerNumService customerNumService;

    @Resource
    private NodeService nodeService;

    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    /**
     * Back end for every log list and count query here; every query it receives carries the
     * caller's corp id through QualityCheckEsDto.
     */
    @Autowired
    private QualityLogQueryEsService qualityLogQueryEsService;

    /**
     * A non-blank id selects modification, otherwise a new group is created. Both paths share one
     * transaction that rolls back on any exception, including the IllegalArgumentException from
     * the duplicate-name checks. The reload event is published last, and it is also published when
     * qualityMod returns early because the group was not found.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void qualityAddAndMod(QualityAddAndModReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("qualityAddAndMod get userID = #{}, and bizId = #{}, and corpId = #{}",
                userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId());
        reqDto.validate();
        if (StringUtils.isNotBlank(reqDto.getId())) {
            //修改
            qualityMod(reqDto, userInfo);
        } else {
            //新建
            qualityAdd(reqDto, userInfo);
        }
        readNewWordAndNode(userInfo.getBizId(),userInfo.getCorpId());
    }

    /**
     * Wraps the caller's biz and corp ids into the payload that tells listeners which corp's words
     * and nodes to reload.
     */
    private void readNewWordAndNode(Long bizId,String corpId) {
        CorpSensitiveWordBehaviorDto dto = new CorpSensitiveWordBehaviorDto();
        dto.setBizId(bizId);
        dto.setCorpId(corpId);
        publishReloadQualityWordEvent(dto);
    }

    /**
     * The dto is serialized to JSON with fastjson, tagged QUALITY_CHECK_WORD_CHANGE and published
     * through the Spring application context, so listeners for PublishPayloadDto receive it.
     */
    private void publishReloadQualityWordEvent(CorpSensitiveWordBehaviorDto dto) {

        PublishPayloadDto publishPayloadDto = new PublishPayloadDto();
        publishPayloadDto.setType(PublishPayloadType.QUALITY_CHECK_WORD_CHANGE);
        publishPayloadDto.setContent(JSON.toJSONString(dto));
        context.publishEvent(publishPayloadDto);
    }

    /**
     * Reconciles an existing group with the request by set difference. Node ids and keywords that
     * are stored but absent from the request are deleted by row id. Ones present only in the
     * request are inserted, and ones in both are left untouched. The group row itself (name and
     * visibility) is updated last.
     */
    private void qualityMod(QualityAddAndModReqDto reqDto, CurrentUserInfo userInfo) {
        log.info("qualityMod reqDto: {}", reqDto);
        //校验原来的数据是否存在
        QualityCheckWordGroup wordGroup = qualityCheckWordGroupMapper.getWordGroup(reqDto.getId(), userInfo.getCorpId());
        if (Objects.isNull(wordGroup)) {
            log.info("qualityMod get wordGroup is null");
            return;
        }
        //敏感词组名称修改检查重名
        if (!wordGroup.getGroupName().equals(reqDto.getSensitiveWord().trim())) {
            List<String> groupNames = qualityCheckWordGroupMapper.queryAllGroupNames(userInfo.getCorpId(), reqDto.getSenderType());
            if (CollectionUtils.isNotEmpty(groupNames)) {
                Preconditions.checkArgument(!groupNames.contains(reqDto.getSensitiveWord()), "敏感词不能重复创建");
            }
        }
        //校验节点id
        List<QualityCheckWordGroupNode> groupNodes = qualityCheckWordGroupNodeMapper.getGroupNodeList(wordGroup.getId(),userInfo.getCorpId());
        List<Long> groupNodeIds = groupNodes.stream().map(QualityCheckWordGroupNode::getNodeId)
                .collect(Collectors.toList());
        log.info("qualityMod getNodeIds : {}",groupNodeIds);
        //删除节点数组
        Collection<Long> delNodeIds = Collections.emptyList();
        //新增节点数组
        Collection<Long> addNodeIds = Collections.emptyList();
        // Visibility type 1 means visible to all. Every stored node row is scheduled for deletion,
        // and the root-department row is recreated further down once the group has no nodes left.
        // Example: stored {5,7} with type 1 gives delNodeIds {5,7}; with no nodeIds in the request
        // the group ends empty and gets the root department.
        if (reqDto.getVisibleType() == 1) {
            //全局可见 需要删除所有
            delNodeIds = groupNodeIds;
        } else {
            // For restricted visibility with an empty node list nothing is deleted and the stored
            // nodes stay. Example: stored {5,7} and requested {7,9} give delNodeIds {5}.
            if (CollectionUtils.isNotEmpty(reqDto.getNodeIds())) {
                delNodeIds = CollectionUtils.removeAll(groupNodeIds, reqDto.getNodeIds());
            }

        }
        log.info("qualityMod delNodeIds : {}",delNodeIds);
        //原数据库中不存，前端又传的，则说明是需要新增的
        if (CollectionUtils.isNotEmpty(reqDto.getNodeIds())) {
            // This runs whatever the visibility type. Continuing the example, requested {7,9}
            // minus stored {5,7} gives addNodeIds {9}.
            addNodeIds = CollectionUtils.removeAll(reqDto.getNodeIds(), groupNodeIds);
            log.info("qualityMod addNodeIds : {}",addNodeIds);
        }

        //删除部分节点
        if (CollectionUtils.isNotEmpty(delNodeIds)) {
            // delNodeIds holds node ids, but the mapper deletes by row id, so each stored row
            // whose node id is scheduled is translated to its own id.
            List<Long> delIds = Lists.newArrayList();
            for (QualityCheckWordGroupNode groupNode : groupNodes) {
                if (delNodeIds.contains(groupNode.getNodeId())) {
                    delIds.add(groupNode.getId());
                }
            }
            log.info("qualityMod del groupNode Ids : {}",delIds);
            // Deletes take the operator's user id along with the row ids and corp id.
            qualityCheckWordGroupNodeMapper.delGroupNode(delIds, userInfo.getCorpId(), userInfo.getId());
        }

        //批量新增节点
        if (CollectionUtils.isNotEmpty(addNodeIds)) {
            List<QualityCheckWordGroupNode> addGroupNodes = Lists.newArrayList();
            for (Long nodeId : addNodeIds) {
                QualityCheckWordGroupNode groupNode = setWordGroupNode(wordGroup.getId(), nodeId, userInfo);
                addGroupNodes.add(groupNode);
            }
            log.info("qualityMod addGroupNodes : {}",addGroupNodes);
            qualityCheckWordGroupNodeMapper.addGroupNodeList(addGroupNodes);
        }
        // Re-reads the nodes after the deletes and inserts. A group left with no node rows is
        // given the corp's root department, so after a modification the group keeps at least one
        // node. The root id arrives as an Integer and is widened with longValue.
        List<QualityCheckWordGroupNode> newGroupNodes = qualityCheckWordGroupNodeMapper.getGroupNodeList(wordGroup.getId(), userInfo.getCorpId());
        if(CollectionUtils.isEmpty(newGroupNodes)){
            //查询企业部门id
            Integer rootDepartment = organizationMapper.queryRootDepartment(userInfo.getCorpId());
            log.info("qualityMod get root department: {}", rootDepartment);
            QualityCheckWordGroupNode groupNode = setWordGroupNode(wordGroup.getId(), rootDepartment.longValue(), userInfo);
            qualityCheckWordGroupNodeMapper.insertSelective(groupNode);
        }

        //校验关键词
        List<QualityCheckWords> checkWords = qualityCheckWordsMapper.getCheckWordList(wordGroup.getId(),userInfo.getCorpId());
        List<String> wordDescs = checkWords.stream().map(QualityCheckWords::getWord).collect(Collectors.toList());
        log.info("qualityMod getWordDescs : {}",wordDescs);
        //删除
        Collection<String> addWordStrs = Collections.emptyList();
        Collection<String> delWordStrs;
        if (CollectionUtils.isEmpty(reqDto.getKeyWords())) {
            delWordStrs = wordDescs;
        } else {
            delWordStrs = CollectionUtils.removeAll(wordDescs, reqDto.getKeyWords());
            addWordStrs = CollectionUtils.removeAll(reqDto.getKeyWords(), wordDescs);

        }
        log.info("qualityMod delWordStrs : {}",delWordStrs);
        log.info("qualityMod addWordStrs : {}",addWordStrs);
        //删除部分关键词
        if (CollectionUtils.isNotEmpty(delWordStrs)) {
            // Words are mapped back to row ids the same way nodes are; if the same word is stored
            // in two rows, both rows are deleted.
            List<Long> delIds = Lists.newArrayList();
            for (QualityCheckWords words : checkWords) {
                if (delWordStrs.contains(words.getWord())) {
                    delIds.add(words.getId());
                }
            }
            log.info("qualityMod del checkWords Ids : {}",delIds);
            qualityCheckWordsMapper.delCheckWordList(delIds, userInfo.getCorpId(), userInfo.getId());
        }

        //批量新增关键词
        if (CollectionUtils.isNotEmpty(addWordStrs)) {
            List<QualityCheckWords> addCheckWords = Lists.newArrayList();
            for (String key : addWordStrs) {
                // Each new keyword is trimmed before it is stored.
                QualityCheckWords words = setCheckWords(wordGroup.getId(), key.trim(), userInfo);
                addCheckWords.add(words);
            }
            log.info("qualityMod addCheckWords : {}",addCheckWords);
            qualityCheckWordsMapper.addCheckWordsList(addCheckWords);
        }
        log.info("qualityMod update wordGroupName : {}",reqDto.getSensitiveWord());
        // Name and visibility are written after the child rows, with the name trimmed and the
        // modifier's user id recorded.
        qualityCheckWordGroupMapper.updateWordGroup(reqDto.getId(), reqDto.getSensitiveWord().trim(),
                userInfo.getCorpId(), userInfo.getId(),reqDto.getVisibleType());
    }

    /**
     * Inserts the group row first and reads wordGroup.getId() afterwards to link keywords and
     * nodes, so the code depends on insertSelective filling in the generated id.
     */
    private void qualityAdd(QualityAddAndModReqDto reqDto, CurrentUserInfo userInfo) {
        log.info("qualityAdd reqDto: {}", reqDto);
        //检查名字不能重复
        List<String> groupNames = qualityCheckWordGroupMapper.queryAllGroupNames(userInfo.getCorpId(), reqDto.getSenderType());
        if (CollectionUtils.isNotEmpty(groupNames)) {
            Preconditions.checkArgument(!groupNames.contains(reqDto.getSensitiveWord()), "敏感词不能重复创建");
        }

        QualityCheckWordGroup wordGroup = setCheckWordGroup(reqDto, userInfo);
        qualityCheckWordGroupMapper.insertSelective(wordGroup);
        //批量保存关键词
        List<QualityCheckWords> checkWords = Lists.newArrayList();
        // Keywords are optional. When present, each is trimmed and all are written in one batch.
        if (CollectionUtils.isNotEmpty(reqDto.getKeyWords())) {
            for (String key : reqDto.getKeyWords()) {
                QualityCheckWords words = setCheckWords(wordGroup.getId(), key.trim(), userInfo);
                checkWords.add(words);
            }
            qualityCheckWordsMapper.addCheckWordsList(checkWords);
        }
        //全局可见
        if (reqDto.getVisibleType() == 1) {
            //查询企业部门id
            Integer rootDepartment = organizationMapper.queryRootDepartment(userInfo.getCorpId());
            log.info("qualityAdd set root department: {}", rootDepartment);
            QualityCheckWordGroupNode groupNode = setWordGroupNode(wordGroup.getId(), rootDepartment.longValue(), userInfo);
            qualityCheckWordGroupNodeMapper.insertSelective(groupNode);
        } else {
            //批量保存部门节点id
            List<QualityCheckWordGroupNode> groupNodes = Lists.newArrayList();
            // For restricted visibility, an empty node list leaves the new group with no node
            // rows; unlike qualityMod, no root department is added here.
            if (CollectionUtils.isNotEmpty(reqDto.getNodeIds())) {
                for (Long nodeId : reqDto.getNodeIds()) {
                    QualityCheckWordGroupNode groupNode = setWordGroupNode(wordGroup.getId(), nodeId, userInfo);
                    groupNodes.add(groupNode);
                }
                qualityCheckWordGroupNodeMapper.addGroupNodeList(groupNodes);
            }

        }
    }

    /**
     * Removes the group's node rows, then its keyword rows, then the group itself, all in one
     * transaction, and publishes the reload event at the end. A blank id fails fast. A group not
     * found for the caller's corp returns without publishing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void qualityDel(QualityDelReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("qualityDel get userID = #{}, and bizId = #{}, and corpId = #{}",
                userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId());

        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getId()), "ID不能为空");
        QualityCheckWordGroup wordGroup = qualityCheckWordGroupMapper.getWordGroup(reqDto.getId(), userInfo.getCorpId());
        if (Objects.isNull(wordGroup)) {
            log.info("qualityDel get wordGroup is null");
            return;
        }
        //删除表数据
        List<QualityCheckWordGroupNode> groupNodes = qualityCheckWordGroupNodeMapper.getGroupNodeList(wordGroup.getId(), userInfo.getCorpId());
        // Child lists that are empty are skipped rather than passed to the delete mappers as empty
        // id lists.
        if (CollectionUtils.isNotEmpty(groupNodes)) {
            List<Long> ids = groupNodes.stream().map(QualityCheckWordGroupNode::getId).collect(Collectors.toList());
            log.info("qualityDel get groupNodes ids : {}", ids);
            qualityCheckWordGroupNodeMapper.delGroupNode(ids, userInfo.getCorpId(), userInfo.getId());
        }
        List<QualityCheckWords> checkWords = qualityCheckWordsMapper.getCheckWordList(wordGroup.getId(), userInfo.getCorpId());
        if (CollectionUtils.isNotEmpty(checkWords)) {
            List<Long> ids = checkWords.stream().map(QualityCheckWords::getId).collect(Collectors.toList());
            log.info("qualityDel get checkWords ids : {}", ids);
            qualityCheckWordsMapper.delCheckWordList(ids, userInfo.getCorpId(), userInfo.getId());
        }
        //删除敏感词组
        qualityCheckWordGroupMapper.delWordGroup(reqDto.getId(), userInfo.getCorpId(), userInfo.getId());
        //重新调记录
        readNewWordAndNode(userInfo.getBizId(),userInfo.getCorpId());
    }

    /**
     * Returns one page of groups created by the caller's manageable users, each with its keywords
     * and the names of its department nodes. The total comes from a separate count query with the
     * same filters. The total and this page's size are written into the request's PageDto.
     */
    @Override
    public List<QualityCheckWordRespDto> qualityList(QualityCheckListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("qualityList qualityList get userID = #{}, and bizId = #{}, and corpId = #{}",
                userInfo.getId(), userInfo.getBizId(), userInfo.getCorpId());

        //查询企业管理员
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        log.info("qualityList userIds: {}", userIds);
        //查询企业所有敏感词组
        List<QualityCheckWordGroup> wordGroupList = qualityCheckWordGroupMapper.getWordGroupList(reqDto.getSenderType(),
                reqDto.getQueryName(),userIds, userInfo.getCorpId(), reqDto.getPageDto().getOffset(),
                reqDto.getPageDto().getPageSize());
        // An empty page returns before the count query, so PageDto is left unchanged in that case.
        if (CollectionUtils.isEmpty(wordGroupList)) {
            log.info("qualityList qualityList wordGroupList is empty");
            return Collections.emptyList();
        }
        Integer count = qualityCheckWordGroupMapper.getWordGroupCount(reqDto.getSenderType(),
                reqDto.getQueryName(),userIds, userInfo.getCorpId());

        // The count query uses the same sender type, name filter, manager ids and corp as the page
        // query, but no offset or size.
        reqDto.getPageDto().setCount(count);
        reqDto.getPageDto().setCurPageCount(wordGroupList.size());
        //查询节点id
        List<Long> wordGroupIds = wordGroupList.stream().map(QualityCheckWordGroup::getId).collect(Collectors.toList());
        // queryNodeIds and queryWordList return maps keyed by group id, so the loop below finds
        // each group's children without a query per group.
        Map<Long, List<Long>> groupNodeIds = qualityCheckWordGroupNodeMapper.queryNodeIds(wordGroupIds,userInfo.getCorpId());
        log.info("qualityList qualityList get groupNodeIds: {}", groupNodeIds);
        // Node ids from every group on the page are merged into one set so department names come
        // from a single query.
        Collection<List<Long>> allNodes = groupNodeIds.values();
        Set<Long> nIdS = new HashSet<>();
        if (CollectionUtils.isNotEmpty(allNodes)) {
            for (List<Long> nodeIds : allNodes) {
                if (CollectionUtils.isNotEmpty(nodeIds)) {
                    nIdS.addAll(nodeIds);
                }
            }
        }
        log.info("qualityList qualityList get nIdS: {}", nIdS);
        //查询部门名字
        OrgQueryParams queryParams = new OrgQueryParams();
        queryParams.setBizId(userInfo.getBizId());
        queryParams.setCorpId(userInfo.getCorpId());
        queryParams.setIds(nIdS);
        List<Organization> organizations = organizationMapper.selectOrgsByParamDepartIds(queryParams);
        // Organizations are keyed by their Integer department id while node ids are Long, so the
        // loop converts with intValue. nodeMap stays null when no organization matched, and then
        // every group gets an empty detail list. Collectors.toMap throws IllegalStateException if
        // two organizations share a department id.
        Map<Integer, Organization> nodeMap = null;
        if (CollectionUtils.isNotEmpty(organizations)){
            nodeMap = organizations.stream().collect(Collectors.toMap(Organization::getWeworkDepartmentId, a -> a));
            log.info("qualityList qualityList get nodeMap: {}", nodeMap);
        }
        //查询关键词
        Map<Long, List<String>> groupWords = qualityCheckWordsMapper.queryWordList(wordGroupIds, userInfo.getCorpId());
        log.info("qualityList qualityList get groupWords: {}", groupWords);

        //查询企业部门id
        Integer rootDepartment = organizationMapper.queryRootDepartment(userInfo.getCorpId());
        log.info("qualityAdd get root department: {}", rootDepartment);

        //组装返回参数
        List<QualityCheckWordRespDto> respDtos = Lists.newArrayList();
        for (QualityCheckWordGroup wordGroup : wordGroupList) {
            QualityCheckWordRespDto respDto = new QualityCheckWordRespDto();
            // The public id of a group is its num, not its database id; the check queries
            // translate these nums back to ids with queryGroupIdsByNums.
            respDto.setId(wordGroup.getNum());
            respDto.setSensitiveWord(wordGroup.getGroupName());
            List<String> keyWords = groupWords.get(wordGroup.getId());
            respDto.setKeyWords(keyWords);

            respDto.setVisibleType(wordGroup.getVisibleType());
            List<Long> nodeIds = groupNodeIds.get(wordGroup.getId());
            respDto.setNodeIds(nodeIds);
            List<QualityCheckNodeDetail> nodeDetails = Lists.newArrayList();
            // A node id with no matching organization stays in nodeIds but is left out of the
            // detail list and logged.
            if (CollectionUtils.isNotEmpty(nodeIds)){
                for (Long id : nodeIds) {
                    if (Objects.nonNull(nodeMap)){
                        Organization org = nodeMap.get(id.intValue());
                        if (Objects.nonNull(org)){
                            QualityCheckNodeDetail nodeDesc = new QualityCheckNodeDetail();
                            nodeDesc.setId(id);
                            nodeDesc.setName(org.getName());
                            nodeDetails.add(nodeDesc);
                        }else {
                            log.info("qualityList query org is null, nodeId: {}", id);
                        }
                    }
                }
            }
            respDto.setNodes(nodeDetails);

            respDtos.add(respDto);
        }
        return respDtos;
    }


    /**
     * Returns one page of check-log rows visible to the caller. Access is limited to members from
     * getManagerWeworkUserId, intersected with any requested members or departments. If either
     * step leaves nobody, or a contact name matches no contact, the method returns an empty list
     * without querying logs.
     */
    @Override
    public List<QualityCheckRespDto> qualityCheckList(QualityCheckReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("qualityCheckList, params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(),currentUser.getCorpId());
        reqDto.validate();
        // The request carries group nums; they are translated to database ids, scoped to corp and
        // sender type, because the logs record trigger group ids.
        List<Long> groupIds = qualityCheckWordGroupMapper.queryGroupIdsByNums(reqDto.getQualityGroupIds(), currentUser.getCorpId(),reqDto.getSenderType());
        log.info("qualityCheckList getGroupIdNums: {}, groupIds: {}", reqDto.getQualityGroupIds(), groupIds);
        //获取数据权限的人
        List<String> weworkUserIds = getManagerWeworkUserId(currentUser.getCorpId());
        log.info("qualityCheckList manager weworkUserIds: {}", weworkUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return Collections.emptyList();
        }
        //权限范围内 和 过滤之后的成员id
        weworkUserIds = getFilteredWeworkUser(reqDto.getWeworkUserIds(), reqDto.getDeptIds(), weworkUserIds, currentUser.getBizId(),currentUser.getCorpId());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.info("qualityCheckList,weworkUserIds is empty");
            return Collections.emptyList();
        }
        QualityCheckEsDto esDto = new QualityCheckEsDto();
        esDto.setCorpId(currentUser.getCorpId());
        esDto.setStartTime(reqDto.getStartTime());
        esDto.setEndTime(reqDto.getEndTime());
        esDto.setSenderType(reqDto.getSenderType());
        esDto.setSendStatus(reqDto.getSendStatus());
        esDto.setType(reqDto.getQualityType());
        esDto.setSendWeworkUserIds(weworkUserIds);
        // A contact-name filter becomes a list of contact ids that must match the receive target.
        // When nothing matches, the method returns empty instead of running the query without the
        // filter.
        if (StringUtils.isNotBlank(reqDto.getContactName())) {
            String contactName = reqDto.getContactName().trim();
            List<String> contactIds = getWeworkContactIdsByName(currentUser.getCorpId(), contactName);
            if(!CollectionUtils.isNotEmpty(contactIds)) {
                log.info("没有找到符合条件的备注名, contactName: {}", contactName);
                return Collections.emptyList();
            }
            log.info("qualityCheckList query contactName: {}, contactIds: {}", contactName, contactIds);
            esDto.setReceiveTargetIds(contactIds);
        }
        esDto.setTriggerGroupIds(groupIds);
        esDto.setTriggerBehaviors(reqDto.getBehaviors());
        esDto.setPageDto(reqDto.getPageDto());
        // The returned Page holds this page's rows and the overall total; the total is narrowed to
        // int and copied into the request's PageDto.
        Page<QualityCheckLogEs> checkLogEsList = qualityLogQueryEsService.queryCheckLogList(esDto);
        if (CollectionUtils.isEmpty(checkLogEsList)) {
            log.info("qualityCheckList, checkLogs is null");
            return Collections.emptyList();
        }
        log.info("qualityCheckList query es total: {}, resultList size: {}", checkLogEsList.getTotal(), checkLogEsList.getResult().size());
        reqDto.getPageDto().setCount((int)checkLogEsList.getTotal());
        reqDto.getPageDto().setCurPageCount(checkLogEsList.size());

        List<QualityCheckLogEs> checkLogs = checkLogEsList.getResult();
        return qualityCheckListResp(checkLogs, reqDto.getSenderType(), reqDto.getQualityType(), currentUser.getCorpId(), currentUser.getBizId());
    }

    /**
     * Removes duplicate ids from the mapper while keeping first-seen order; a null or empty result
     * becomes an empty list.
     */
    private List<String> getWeworkContactIdsByName(String corpId, String contactName) {
        List<String> contactIds = weworkContactRelationMapper.selectByCorpIdAndName(corpId, contactName);
        if(CollectionUtils.isNotEmpty(contactIds)) {
            return contactIds.stream().distinct().collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Turns log rows into response rows in the same order. Sender details, group names, behavior
     * names, target names for each conversation kind and customer numbers are each loaded once for
     * the whole batch. Each row is then joined from the in-memory maps.
     */
    private List<QualityCheckRespDto> qualityCheckListResp(List<QualityCheckLogEs> checkLogs, Integer senderType,
                                                           Integer qualityType, String corpId, Long bizId) {
        List<String> sendWeworkUserIds = checkLogs.stream().map(QualityCheckLogEs::getSendWeworkUserId)
                .collect(Collectors.toList());
        log.info("qualityCheckListResp get sendWeworkUserIds : {}", sendWeworkUserIds);
        List<WeworkUser> weworkUserList = weworkUserMapper.queryWeworkUserInfoList(corpId, sendWeworkUserIds);

        // Keyed by wework user id; Collectors.toMap throws IllegalStateException if the mapper
        // returns two users with the same id.
        Map<String, WeworkUser> weworkUserMap = weworkUserList.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, a -> a));
        log.info("qualityCheckListResp get weworkUserMap : {}", weworkUserMap);

        // A null id list asks for the names of all groups in the corp, since the logs may
        // reference any of them.
        Map<Long, String> checkWordMap = qualityCheckWordGroupMapper.queryGroupNames(null, corpId);
        log.info("qualityCheckListResp get checkWordMap : {}", checkWordMap);
        Map<Integer, String> behaviorMap = qualityCheckBehaviorSettingMapper.queryAllBehaviorList(corpId, senderType);
        // TIMEOUT_UNREPLY is added by hand so logs with that behavior get a name even when the
        // settings query doesn't return it. put replaces any entry the query did return.
        behaviorMap.put(QualityBehaviorType.TIMEOUT_UNREPLY.getType(), QualityBehaviorType.TIMEOUT_UNREPLY.getDesc());
        log.info("qualityCheckListResp get behaviorMap : {}", behaviorMap);

        List<String> targetIds = checkLogs.stream().map(QualityCheckLogEs::getReceiveTargetId).collect(Collectors.toList());
        log.info("qualityCheckListResp get targetIds : {}", targetIds);

        //处理对象
        Map<String, WeworkUser> innerUserChatMap = handleInnerSingalChat(checkLogs,corpId);
        Map<String, UserContactInfo> externalContactChatMap = handleExternalSingalChat(checkLogs,bizId);
        Map<String, WeworkChatRoom> innerRoomChatMap = handleInnerRoomChat(checkLogs,corpId);
        Map<String, WeworkChatRoom> externalRoomChatMap = hanleExternalRoomChat(checkLogs, corpId);

        // Only rows with target type 1 and a non-blank receive target are sent for customer
        // numbers. If that call fails, the error is logged and the map stays empty, so every row
        // gets a null customer number instead of the list failing.
        List<String> weworkContactIds = checkLogs.stream()
                .filter(item -> Objects.nonNull(item.getTargetType()) && item.getTargetType() == 1)
                .filter(item -> StringUtils.isNotBlank(item.getReceiveTargetId()))
                .map(QualityCheckLogEs::getReceiveTargetId).collect(Collectors.toList());
        Map<String, String> contactIdMapUserNums = Maps.newHashMap();
        try {
            contactIdMapUserNums = customerNumService.butchGetCustomerNumByContactId(bizId, weworkContactIds);
        } catch (Exception e) {
            log.error("customerNumService.butchGetCustomerNumByContactId error:param:{}", weworkContactIds, e);
        }
        List<QualityCheckRespDto> respDtos = Lists.newArrayList();
        for (QualityCheckLogEs checkLog : checkLogs) {
            QualityCheckRespDto respDto = new QualityCheckRespDto();
            // The row is added before its fields are filled, so each log produces exactly one
            // response row even when the lookups below find nothing.
            respDtos.add(respDto);
            respDto.setId(checkLog.getId());
            respDto.setSenderType(checkLog.getSenderType());
            WeworkUser weworkUser = weworkUserMap.get(checkLog.getSendWeworkUserId());
            if (Objects.nonNull(weworkUser)) {
                respDto.setWeworkUserId(weworkUser.getWeworkUserId());
                respDto.setWeworkUserNum(weworkUser.getNum());
                respDto.setWeworkUserName(weworkUser.getName());
                respDto.setWeworkUserAvatar(weworkUser.getAvatar());
            } else {
                log.info("qualityCheckListResp get weworkUser is null,  getSendWeworkUserId : {}", checkLog.getSendWeworkUserId());
            }
            respDto.setTargetId(checkLog.getReceiveTargetId());
            respDto.setTargetType(checkLog.getTargetType());
            respDto.setTargetExternalType(checkLog.getExternalType());
            respDto.setConversationId(checkLog.getConversationId());
            respDto.setMsgId(checkLog.getMsgId());
            // getSendTargetName returns a one-entry map from name to conversation-type
            // description; the two loops copy that entry's key and value.
            Map<String, String> targetMap = getSendTargetName(checkLog, innerUserChatMap, externalContactChatMap, innerRoomChatMap, externalRoomChatMap);
            Set<String> targetNames = targetMap.keySet();
            if (CollectionUtils.isNotEmpty(targetNames)) {
                for (String targetName : targetNames) {
                    respDto.setTargetName(targetName);
                }
            }
            Collection<String> conversationTypeStr = targetMap.values();
            if (CollectionUtils.isNotEmpty(conversationTypeStr)) {
                for (String conversationTypeDesc : conversationTypeStr) {
                    respDto.setConversationType(conversationTypeDesc);
                }
            }
            //企业名称
            String corpName = getCorpName(checkLog, externalContactChatMap);
            respDto.setCorpName(corpName);

            respDto.setSendTime(checkLog.getMsgTime());

            List<String> quarityList = Lists.newArrayList();
            // Quality type 0 means sensitive-word hits. Each distinct trigger group id among the
            // log's words is mapped to its group name; words from groups 11, 11 and 12 yield two
            // names. Message type, content and the revoke flag are also copied. An id missing from
            // checkWordMap adds a null entry.
            if (qualityType == 0) {
                Set<Long> tGroupIds = checkLog.getWords().stream().map(QualityCheckWordEs::getTriggerGroupId).collect(Collectors.toSet());
                log.info("qualityCheckListResp tGroupIds: {}", tGroupIds);
                if(CollectionUtils.isNotEmpty(tGroupIds)){
                    for (Long groupId : tGroupIds) {
                        quarityList.add(checkWordMap.get(groupId));
                    }
                }

                respDto.setQualityWord(quarityList);
                respDto.setSendMsgType(checkLog.getMsgType());
                respDto.setSendContent(checkLog.getContent());
                respDto.setSendStatus(checkLog.getIsRevoke());
            } else {
                // The list is built from the single triggerBehavior value, so it holds exactly one
                // element, which may be null.
                List<Integer> tBehaviorIdS = Lists.newArrayList(checkLog.getTriggerBehavior());
                log.info("qualityCheckListResp tBehaviorIdS: {}", tBehaviorIdS);
                if(CollectionUtils.isNotEmpty(tBehaviorIdS)){
                    for (Integer tValue : tBehaviorIdS) {
                        quarityList.add(behaviorMap.get(tValue));
                    }
                }
                respDto.setQualityWord(quarityList);
            }
            // Rows that were not sent to the customer-number service, or that got no answer, get a
            // null customer number.
            String customerNum = contactIdMapUserNums.get(checkLog.getReceiveTargetId());
            respDto.setCustomerNum(customerNum);
        }

        return respDtos;
    }

    /**
     * Returns one entry per day of the requested range, each with a total and per-group or
     * per-behavior counts. Days are pre-filled with zero totals and empty details. Each day is
     * then overwritten when the count query returns a bucket for the same calendar date.
     */
    @Override
    public List<QuaityCheckDateRespDto> qualityCheckDateCountDetail(QualityCheckReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("qualityCheckDateCountDetail, params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(),currentUser.getCorpId());
        reqDto.validate();
        List<QuaityCheckDateRespDto> respDtos = Lists.newArrayList();
        // Steps in whole days of 86,400,000 ms from the start time up to, but not including, the
        // end time. Example: midnight of day D to midnight of day D+3 produces three entries, D,
        // D+1 and D+2. A start at noon keeps noon in every entry.
        for (long i = reqDto.getStartTime().getTime(); i < reqDto.getEndTime().getTime(); i += DateUtils.MILLIS_PER_DAY) {
            Date currDate = new Date(i);
            QuaityCheckDateRespDto respDto = new QuaityCheckDateRespDto();
            respDto.setDate(currDate);
            respDto.setTotalCount(0);
            respDto.setCheckDetals(Collections.emptyList());
            respDtos.add(respDto);
        }
        //获取数据权限的人
        List<String> weworkUserIds = getManagerWeworkUserId(currentUser.getCorpId());
        log.info("qualityCheckDateCountDetail manager weworkUserIds: {}", weworkUserIds);
        // Returning here drops the pre-filled days, so the caller gets an empty list rather than a
        // list of zero-count days.
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return Collections.emptyList();
        }
        //权限范围内 和 过滤之后的成员id
        weworkUserIds = getFilteredWeworkUser(reqDto.getWeworkUserIds(), reqDto.getDeptIds(), weworkUserIds, currentUser.getBizId(), currentUser.getCorpId());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.info("qualityCheckDateCountDetail,weworkUserIds is empty");
            return Collections.emptyList();
        }

        QualityCheckEsDto esDto = new QualityCheckEsDto();
        esDto.setCorpId(currentUser.getCorpId());
        esDto.setSenderType(reqDto.getSenderType());
        esDto.setStartTime(reqDto.getStartTime());
        esDto.setEndTime(reqDto.getEndTime());
        esDto.setSendWeworkUserIds(weworkUserIds);
        if (StringUtils.isNotBlank(reqDto.getContactName())) {
            String contactName = reqDto.getContactName().trim();
            List<String> contactIds = getWeworkContactIdsByName(currentUser.getCorpId(), contactName);
            if(!CollectionUtils.isNotEmpty(contactIds)) {
                log.info("没有找到符合备注的客户, contactName: {}", contactName);
                return Collections.emptyList();
            }
            esDto.setReceiveTargetIds(contactIds);
        }
        // Word counts come back as date to group id to count, behavior counts as date to behavior
        // type to count; both branches fill the days the same way.
        if (reqDto.getQualityType().equals(QualityCheckType.WORD.getType())) {
            //敏感词
            List<Long> groupIds = qualityCheckWordGroupMapper.queryGroupIdsByNums(reqDto.getQualityGroupIds(), currentUser.getCorpId(),reqDto.getSenderType());
            log.info("qualityCheckDateCountDetail getGroupIdNums: {}, groupIds: {}", reqDto.getQualityGroupIds(), groupIds);
            esDto.setSendStatus(reqDto.getSendStatus());
            esDto.setTriggerGroupIds(groupIds);
            Map<Date, Map<Long, Integer>> groupCountMap = qualityLogQueryEsService.queryBehaviorWordCountByDate(esDto);
            log.info("qualityCheckDateCountDetail, get behavior word groupCountMap:{}", groupCountMap);
            //查询敏感词组名
            Map<Long, String> groupIdNameMap  = qualityCheckWordGroupMapper.queryGroupNames(groupIds, currentUser.getCorpId());
            log.info("qualityCheckDateCountDetail, get groupIdNameMap:{}", groupIdNameMap);
            // Each day is compared with every bucket by calendar date in the system time zone, so
            // bucket keys need not match the day's exact time. A bucket matching no pre-filled day
            // is dropped. Groups with no name in groupIdNameMap are left out of both the details
            // and the total. Example: {11: 3, 12: 2} with only group 11 named gives total 3.
            if(Objects.nonNull(groupCountMap)){
                for (QuaityCheckDateRespDto respDto : respDtos) {

                    for (Map.Entry<Date, Map<Long, Integer>> entry : groupCountMap.entrySet()){
                        if (checkDate(respDto.getDate(),entry.getKey())){
                            int totalCount = 0;
                            List<QualityCheckWordDetail> checkDetals = Lists.newArrayList();
                            for (Map.Entry<Long, Integer> sEntry : entry.getValue().entrySet()){
                                String groupName = groupIdNameMap.get(sEntry.getKey());
                                if (StringUtils.isNotBlank(groupName)){
                                    //计数
                                    Integer groupCount = sEntry.getValue();
                                    totalCount += groupCount;

                                    QualityCheckWordDetail detail = new QualityCheckWordDetail();
                                    detail.setQualityWord(groupName);
                                    detail.setCount(groupCount);
                                    checkDetals.add(detail);
                                }
                            }
                            respDto.setTotalCount(totalCount);
                            respDto.setCheckDetals(checkDetals);
                        }
                    }
                }
            }
        } else {
            //敏感行为
            esDto.setType(reqDto.getQualityType());
            esDto.setTriggerBehaviors(reqDto.getBehaviors());
            Map<Date, Map<Integer, Integer>> behaviorCountMap = qualityLogQueryEsService.queryBehaviorCountByDate(esDto);
            log.info("qualityCheckDateCountDetail, get behavior behaviorCountMap:{}", behaviorCountMap);
            if(Objects.nonNull(behaviorCountMap)){
                for (QuaityCheckDateRespDto respDto : respDtos) {

                    for (Map.Entry<Date, Map<Integer, Integer>> entry : behaviorCountMap.entrySet()){
                        if (checkDate(respDto.getDate(),entry.getKey())){

                            int totalCount = 0;
                            List<QualityCheckWordDetail> checkDetals = Lists.newArrayList();
                            for (Map.Entry<Integer, Integer> sEntry : entry.getValue().entrySet()){
                                // Names come from the QualityBehaviorType enum, not from the
                                // corp's behavior settings used by the list view; entries with a
                                // blank description are skipped and not counted.
                                String behaviorName = QualityBehaviorType.getByType( sEntry.getKey()).getDesc();
                                if (StringUtils.isNotBlank(behaviorName)){
                                    //计数
                                    Integer groupCount = sEntry.getValue();
                                    totalCount += groupCount;

                                    QualityCheckWordDetail detail = new QualityCheckWordDetail();
                                    detail.setQualityWord(behaviorName);
                                    detail.setCount(groupCount);
                                    checkDetals.add(detail);
                                }
                            }
                            respDto.setTotalCount(totalCount);
                            respDto.setCheckDetals(checkDetals);
                        }
                    }
                }
            }

        }
        return respDtos;

    }
    /**
     * True when both instants fall on the same calendar day in the JVM's default zone; two
     * instants one hour apart on either side of local midnight count as different days.
     */
    private boolean checkDate(Date date1, Date date2) {
        LocalDate localDate1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localDate2 = date2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate1.isEqual(localDate2);
    }

    /**
     * The member-num filter and the department filter each yield members. Their union is
     * intersected with managerWeworkUserIds. With neither filter, the manager list is returned
     * unchanged. retainAll changes the passed list in place, and that same list object is
     * returned. Example: managers [u1,u2,u3], nums resolving to u2 and department members {u3,u4}
     * give [u2,u3].
     */
    private List<String> getFilteredWeworkUser(Collection<String> weworkUserIds, Collection<Long> deptIds,
                                               List<String> managerWeworkUserIds,
                                               Long bizId, String cropId) {
        if (CollectionUtils.isEmpty(managerWeworkUserIds)) {
            return Collections.emptyList();
        }
        Set<String> weworkUserIdsByParams = new HashSet<>();
        if (CollectionUtils.isNotEmpty(weworkUserIds)) {
            // Requested member ids are nums; the mapper returns num to wework user id and only the
            // ids are kept.
            Map<String,String> weworkUserNumAndWeworkUserIdMap = weworkUserMapper.queryWeworkUserIdMapByNums(weworkUserIds);
            Collection<String> weworkUserIdByParams = weworkUserNumAndWeworkUserIdMap.values();
            weworkUserIdsByParams.addAll(weworkUserIdByParams);
        }
        if (CollectionUtils.isNotEmpty(deptIds)) {
            // Each department node is expanded to all its descendants first. The node ids are then
            // converted to department ids, and the members of those departments are loaded for the
            // corp.
            Set<Long> subOrgIds = nodeService.getPosterityIds(deptIds, bizId);
            Set<Integer> deptIdsRes = orgService.getDepartmentIds(subOrgIds);
            Set<String> weworkUserIdByDeptParams = weworkDepartmentUserMapper.selectWeworkUserId(cropId, deptIdsRes);
            weworkUserIdsByParams.addAll(weworkUserIdByDeptParams);
        }
        // A filter that resolves to nobody empties the list and returns empty; it never falls back
        // to all managers.
        if (CollectionUtils.isNotEmpty(weworkUserIds) || CollectionUtils.isNotEmpty(deptIds)) {
            //求根据成员和部门查询的交集
            managerWeworkUserIds.retainAll(weworkUserIdsByParams);
            if (CollectionUtils.isEmpty(managerWeworkUserIds)){
                log.info("getFilteredWeworkUser,managerWeworkUserIds is empty");
                return Collections.emptyList();
            }
        }
        return managerWeworkUserIds;
    }

    /**
     * Returns totals for the whole range without a per-day split: one detail per named word group
     * or per behavior type, with its hit count. Member and contact scoping work as in
     * qualityCheckList.
     */
    @Override
    public List<QualityCheckWordDetail> qualityCheckWordCountDetail(QualityCheckReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("qualityCheckWordCountDetail, params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(),currentUser.getCorpId());
        reqDto.validate();
        //获取数据权限的人
        List<String> weworkUserIds = getManagerWeworkUserId(currentUser.getCorpId());
        log.info("qualityCheckWordCountDetail manager weworkUserIds: {}", weworkUserIds);

        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return Collections.emptyList();
        }
        //权限范围内 和 过滤之后的成员id
        weworkUserIds = getFilteredWeworkUser(reqDto.getWeworkUserIds(), reqDto.getDeptIds(), weworkUserIds, currentUser.getBizId(), currentUser.getCorpId());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.info("qualityCheckWordCountDetail,weworkUserIds is empty");
            return Collections.emptyList();
        }

        QualityCheckEsDto esDto = new QualityCheckEsDto();
        esDto.setCorpId(currentUser.getCorpId());
        esDto.setSenderType(reqDto.getSenderType());
        esDto.setStartTime(reqDto.getStartTime());
        esDto.setEndTime(reqDto.getEndTime());
        esDto.setSendWeworkUserIds(weworkUserIds);
        if (StringUtils.isNotBlank(reqDto.getContactName())) {
            String contactName = reqDto.getContactName().trim();
            List<String> contactIds = getWeworkContactIdsByName(currentUser.getCorpId(), contactName);
            if(!CollectionUtils.isNotEmpty(contactIds)) {
                log.info("没有找到符合条件的备注, contactName: {}", contactName);
                return Collections.emptyList();
            }
            esDto.setReceiveTargetIds(contactIds);
        }
        List<QualityCheckWordDetail> wordDetails = Lists.newArrayList();
        if (reqDto.getQualityType().equals(QualityCheckType.WORD.getType())) {
            //敏感词
            List<Long> groupIds = qualityCheckWordGroupMapper.queryGroupIdsByNums(reqDto.getQualityGroupIds(), currentUser.getCorpId(),reqDto.getSenderType());
            log.info("qualityCheckWordCountDetail getGroupIdNums: {}, groupIds: {}", reqDto.getQualityGroupIds(), groupIds);
            //查询敏感词组名
            Map<Long, String> groupIdNameMap  = qualityCheckWordGroupMapper.queryGroupNames(groupIds, currentUser.getCorpId());
            log.info("qualityCheckWordCountDetail, get groupIdNameMap:{}", groupIdNameMap);
            //查询数量
            esDto.setSendStatus(reqDto.getSendStatus());
            esDto.setTriggerGroupIds(groupIds);
            Map<Long, Integer> groupIdCountMap = qualityLogQueryEsService.queryBehaviorWordCount(esDto);
            log.info("qualityCheckWordCountDetail, get groupIdCountMap:{}", groupIdCountMap);
            if(Objects.nonNull(groupIdCountMap)){
                for (Map.Entry<Long, Integer> entry : groupIdCountMap.entrySet()){
                    log.info("qualityCheckWordCountDetail, get groupIdCountMap Key = {}, Value = {}", entry.getKey(), entry.getValue());
                    QualityCheckWordDetail detail = new QualityCheckWordDetail();
                    // Counts for groups missing from groupIdNameMap are dropped, so the returned
                    // counts can sum to less than the hits found.
                    String groupName = groupIdNameMap.get(entry.getKey());
                    if (StringUtils.isNotBlank(groupName)){
                        detail.setQualityWord(groupName);
                        detail.setCount(entry.getValue());
                        wordDetails.add(detail);
                    }
                }
            }
        } else {
            //敏感行为
            esDto.setType(reqDto.getQualityType());
            esDto.setTriggerBehaviors(reqDto.getBehaviors());
            Map<Integer, Integer> behaviorCountMap = qualityLogQueryEsService.queryBehaviorCount(esDto);
            log.info("qualityCheckWordCountDetail, get behaviorCountMap:{}", behaviorCountMap);
            if(Objects.nonNull(behaviorCountMap)) {
                for (Map.Entry<Integer, Integer> entry : behaviorCountMap.entrySet()) {
                    log.info("qualityCheckWordCountDetail, get behaviorCountMap Key = {}, Value = {}", entry.getKey(), entry.getValue());
                    QualityCheckWordDetail detail = new QualityCheckWordDetail();
                    // Behavior names come from the enum; a blank description drops that behavior's
                    // count.
                    String behaviorName = QualityBehaviorType.getByType( entry.getKey()).getDesc();
                    if (StringUtils.isNotBlank(behaviorName)) {
                        detail.setQualityWord(behaviorName);
                        detail.setCount(entry.getValue());
                        wordDetails.add(detail);
                    }
                }
            }
        }
        return wordDetails;
    }


    /**
     * Writes an .xls workbook straight to the HTTP response. The header row is built before any
     * query, so every early return still sends a file containing only the header row. Data rows
     * come from qualityCheckListResp, so their values match the list view. Unlike
     * qualityCheckList, no PageDto is set on the query dto.
     */
    @Override
    public void export(QualityCheckReqDto reqDto, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("export QualityCheck,params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(),currentUser.getCorpId());
        reqDto.validate();
        QualitySenderType senderType = QualitySenderType.getByType(reqDto.getSenderType());
        // Quality type 0 selects the sensitive-word title and seven columns; any other type
        // selects the behavior title and five columns.
        String headerTitle = reqDto.getQualityType() == 0 ? QUALITY_HEADER_TITLE : QUALITY_BEHAVIOR_HEADER_TITLE;
        String[] headers;
        if (senderType == QualitySenderType.WEWORK_CONTACT) {
            headers = reqDto.getQualityType() == 0 ? QUALITY_HEADERS_2 : QUALITY_BEHAVIOR_HEADERS_2;
        } else {
            headers = reqDto.getQualityType() == 0 ? QUALITY_HEADERS : QUALITY_BEHAVIOR_HEADERS;
        }
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet(headerTitle);
        String fileName = headerTitle + ".xls";

        HSSFRow row = sheet.createRow(0);
        row.setZeroHeight(false);
        // POI row height is in twentieths of a point, so 360 gives an 18-point header row; column
        // width 6400 is in 1/256-character units, about 25 characters.
        row.setHeight((short) 360);
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);
        headerCellStyle.setFont(headerFont);

        for (int i = 0; i < headers.length; i++) {
            sheet.setColumnWidth(i, 6400);
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(headers[i]);
            cell.setCellValue(text);
        }
        //查询敏感词组id
        List<Long> groupIds = qualityCheckWordGroupMapper.queryGroupIdsByNums(reqDto.getQualityGroupIds(),currentUser.getCorpId(),reqDto.getSenderType());
        log.info("export getGroupIdNums: {}, groupIds: {}", reqDto.getQualityGroupIds(), groupIds);
        List<String> weworkUserIds = getManagerWeworkUserId(currentUser.getCorpId());
        log.info("export manager weworkUserIds: {}", weworkUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            exportExcel(response, workbook, fileName);
            return;
        }
        weworkUserIds = getFilteredWeworkUser(reqDto.getWeworkUserIds(), reqDto.getDeptIds(), weworkUserIds,currentUser.getBizId(),currentUser.getCorpId());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.info("export,weworkUserIds is empty");
            exportExcel(response, workbook, fileName);
            return;
        }
        QualityCheckEsDto esDto = new QualityCheckEsDto();
        esDto.setCorpId(currentUser.getCorpId());
        esDto.setSenderType(reqDto.getSenderType());
        esDto.setStartTime(reqDto.getStartTime());
        esDto.setEndTime(reqDto.getEndTime());
        esDto.setSendStatus(reqDto.getSendStatus());
        esDto.setType(reqDto.getQualityType());
        esDto.setSendWeworkUserIds(weworkUserIds);
        if (StringUtils.isNotBlank(reqDto.getContactName())) {
            String contactName = reqDto.getContactName().trim();
            List<String> contactIds = getWeworkContactIdsByName(currentUser.getCorpId(), contactName);
            if(!CollectionUtils.isNotEmpty(contactIds)) {
                log.info("没有找到符合备注名的客户, contactName: {}", contactName);
                exportExcel(response, workbook, fileName);
                return;
            }
            esDto.setReceiveTargetIds(contactIds);
        }
        esDto.setTriggerGroupIds(groupIds);
        esDto.setTriggerBehaviors(reqDto.getBehaviors());
        Page<QualityCheckLogEs> checkLogEsList = qualityLogQueryEsService.queryCheckLogList(esDto);
        if (CollectionUtils.isEmpty(checkLogEsList)) {
            log.info("qualityCheckList, checkLogs is null");
            exportExcel(response, workbook, fileName);
            return ;
        }
        log.info("qualityCheckList query es total: {}, resultList size: {}", checkLogEsList.getTotal(), checkLogEsList.getResult().size());
        List<QualityCheckLogEs> checkLogs = checkLogEsList.getResult();
        if (CollectionUtils.isNotEmpty(checkLogs)) {
            List<QualityCheckRespDto> checkRespDtos = qualityCheckListResp(checkLogs, reqDto.getSenderType(),
                    reqDto.getQualityType(), currentUser.getCorpId(), currentUser.getBizId());

            int rowNum = 1;
            // Times are formatted to the minute with the default locale, using a formatter local
            // to this call because SimpleDateFormat instances are not thread-safe.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
            for (QualityCheckRespDto respDto : checkRespDtos) {
                HSSFRow ssRow = sheet.createRow(rowNum);
                // The contact sender type puts the customer first and the member second, matching
                // the _2 header arrays; other sender types use the reverse order.
                if (senderType == QualitySenderType.WEWORK_CONTACT) {
                    ssRow.createCell(0).setCellValue(respDto.getTargetName());
                    ssRow.createCell(1).setCellValue(respDto.getWeworkUserName());
                } else {
                    ssRow.createCell(0).setCellValue(respDto.getWeworkUserName());
                    ssRow.createCell(1).setCellValue(respDto.getTargetName());
                }
                ssRow.createCell(2).setCellValue(respDto.getConversationType());
                // All quality words or behavior names of a row are joined with commas into one
                // cell.
                String qualityStr = StringUtils.join(respDto.getQualityWord(), ",");
                ssRow.createCell(3).setCellValue(qualityStr);

                if (reqDto.getQualityType() == 0) {
                    ssRow.createCell(4).setCellValue(respDto.getSendContent());
                    // A send status of 0 is written as sent and anything else as revoked; the
                    // status holds the log's revoke flag.
                    ssRow.createCell(5).setCellValue(respDto.getSendStatus() == 0 ? "已发送" : "已撤回");
                    ssRow.createCell(6).setCellValue(simpleDateFormat.format(respDto.getSendTime()));
                } else {
                    // Behavior rows have no content or status columns, so the time goes into
                    // column 4.
                    ssRow.createCell(4).setCellValue(simpleDateFormat.format(respDto.getSendTime()));
                }
                rowNum++;
            }
        } else {
            log.info("export QualityCheck get checkLogs is null");
        }
        exportExcel(response, workbook, fileName);

    }

    /**
     * Sets UTF-8, a URL-encoded attachment file name and the Excel content type, commits the
     * headers with flushBuffer, then streams the workbook. An IOException is logged and not
     * rethrown, so the caller cannot tell the download failed.
     */
    private void exportExcel(HttpServletResponse response,  HSSFWorkbook workbook,String fileName) {
        log.info("export QualityCheck excel");
        try {
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            response.flushBuffer();
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            log.error("保存excel失败", e);
        }
    }

    /**
     * Only external single chats (external type 1, target type 1) can carry a company name, found
     * with the sender$$target key that handleExternalSingalChat builds; every other case yields an
     * empty string. Example: sender u1 and contact c9 use the key u1$$c9.
     */
    private String getCorpName(QualityCheckLogEs checkLog, Map<String, UserContactInfo> externalContactChat) {
        String corpName = "";
        if (checkLog.getExternalType() == 1 && checkLog.getTargetType() == 1) {
            if (Objects.nonNull(externalContactChat)) {
                String key = StringUtils.join(new Object[]{checkLog.getSendWeworkUserId(), checkLog.getReceiveTargetId()}, "$$");
                log.info("getCorpName externalContactChat key: {}", key);
                UserContactInfo contact = externalContactChat.get(key);
                if(Objects.nonNull(contact) && StringUtils.isNotBlank(contact.getCorpName())){
                    corpName = contact.getCorpName();
                }
                log.info("getCorpName externalContactChat corpName: {}", corpName);
            } else {
                log.info("getCorpName externalContactChat is null");
            }

        }
        return corpName;
    }
    /**
     * Picks the lookup map by external type (0 internal, anything else external) and target type
     * (1 single chat, anything else room). Returns a one-entry map from target name to
     * conversation-type description. A missing entry leaves the name as an empty string. A null
     * map also leaves the description empty, while a present map without the entry still sets it.
     */
    private Map<String,String> getSendTargetName(QualityCheckLogEs checkLog,Map<String, WeworkUser> innerUserChat,
                                        Map<String, UserContactInfo> externalContactChat, Map<String, WeworkChatRoom> innerRoomChat,
                                        Map<String, WeworkChatRoom> externalRoomChat){
        String sendTargetName = "";
        String targetTypeDesc = "";
        if (checkLog.getExternalType() == 0) {
            if (checkLog.getTargetType() == 1) {
                if (Objects.nonNull(innerUserChat)) {
                    WeworkUser user = innerUserChat.get(checkLog.getReceiveTargetId());
                    if (Objects.nonNull(user)){
                        sendTargetName = user.getName();
                    }
                    targetTypeDesc = ConversationTypeEnum.INNER_CONTACT.getDesc();
                    log.info("getSendTargetName innerUserChat name: {}", sendTargetName);
                } else {
                    log.info("getSendTargetName innerUserChat is null");
                }
            } else {
                if (Objects.nonNull(innerRoomChat)) {
                    WeworkChatRoom chatRoom = innerRoomChat.get(checkLog.getReceiveTargetId());
                    if (Objects.nonNull(chatRoom)){
                        sendTargetName = chatRoom.getName();
                    }
                    targetTypeDesc = ConversationTypeEnum.INNER_ROOM.getDesc();
                    log.info("getSendTargetName innerRoomChat name: {}", sendTargetName);
                } else {
                    log.info("getSendTargetName innerRoomChat is null");
                }

            }
        } else {
            if (checkLog.getTargetType() == 1) {
                if (Objects.nonNull(externalContactChat)) {
                    String key = StringUtils.join(new Object[]{checkLog.getSendWeworkUserId(), checkLog.getReceiveTargetId()}, "$$");
                    log.info("getSendTargetName externalContactChat key: {}", key);
                    UserContactInfo contact = externalContactChat.get(key);
                    // External contacts default to the WECHAT_CONTACT description and switch to
                    // WEWORK_CONTACT when the contact has a company name; the displayed name is
                    // the contact's remark.
                    targetTypeDesc = ConversationTypeEnum.WECHAT_CONTACT.getDesc();
                    if (Objects.nonNull(contact)){
                        sendTargetName = contact.getRemark();

                        if (StringUtils.isNotBlank(contact.getCorpName())){
                            //企业客户
                            targetTypeDesc = ConversationTypeEnum.WEWORK_CONTACT.getDesc();
                        }
                    }
                    log.info("getSendTargetName externalContactChat name: {}", sendTargetName);
                } else {
                    log.info("getSendTargetName externalContactChat is null");
                }
            } else {
                if (Objects.nonNull(externalRoomChat)) {
                    WeworkChatRoom chatRoom = externalRoomChat.get(checkLog.getReceiveTargetId());
                    if (Objects.nonNull(chatRoom)){
                        sendTargetName = chatRoom.getName();
                    }
                    targetTypeDesc = ConversationTypeEnum.EXTERNAL_ROOM.getDesc();
                    log.info("getSendTargetName externalRoomChat name: {}", sendTargetName);
                } else {
                    log.info("getSendTargetName externalRoomChat is null");
                }
            }
        }
        Map<String,String> stringMap = new HashMap<>();
        stringMap.put(sendTargetName, targetTypeDesc);
        return stringMap;
    }

    /**
     * Collects target ids of internal single chats and loads those members for the corp in one
     * query, keyed by wework user id. Returns null when the batch has none. Every log must have
     * non-null external and target types, because both are unboxed with intValue.
     */
    private Map<String,WeworkUser> handleInnerSingalChat(List<QualityCheckLogEs> checkLogs,String corpId){
        List<String> innerSingalChat = checkLogs.stream().filter(a ->
                a.getExternalType().intValue() == 0 && a.getTargetType().intValue() == 1)
                .map(QualityCheckLogEs::getReceiveTargetId).collect(Collectors.toList());
        log.info("handleTarget  innerSingalChat: {}", innerSingalChat);
        if (CollectionUtils.isNotEmpty(innerSingalChat)) {
            List<WeworkUser> weworkUserList = weworkUserMapper.queryWeworkUserInfoList(corpId, innerSingalChat);
            Map<String, WeworkUser> weworkUserMap = weworkUserList.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, a -> a));
            log.info("handleTarget get weworkUserMap: {}", weworkUserMap);
            return weworkUserMap;
        }
        return null;
    }

    /**
     * Groups external single-chat targets by sender and runs one contact query per distinct sender
     * with that sender's target ids. Results are keyed by weworkUserId$$contactId, so the same
     * customer seen by two members stays separate. Returns null when no contacts are found.
     */
    private Map<String,UserContactInfo> handleExternalSingalChat(List<QualityCheckLogEs> checkLogs,Long bizId){
        Map<String, List<String>> externalSignalMap = checkLogs.stream().filter(a ->
                a.getExternalType().intValue() == 1 && a.getTargetType().intValue() == 1)
                .collect(Collectors.groupingBy(QualityCheckLogEs::getSendWeworkUserId,
                        Collectors.mapping(QualityCheckLogEs::getReceiveTargetId, Collectors.toList())));
        log.info("handleTarget externalSignalMap: {}", externalSignalMap);
        List<UserContactInfo> contactInfos = Lists.newArrayList();
        if (Objects.nonNull(externalSignalMap)){
            for (Map.Entry<String, List<String>> entry : externalSignalMap.entrySet()){
                List<UserContactInfo> contactList = weworkContactRelationMapper.
                        queryByWeworkUserIdAndQuery(null, null, bizId, entry.getKey(), null, entry.getValue());
                contactInfos.addAll(contactList);
            }
        }
        if(CollectionUtils.isNotEmpty(contactInfos)){
            Map<String, UserContactInfo> contactInfoMap = contactInfos.stream().collect
                    (Collectors.toMap(a -> StringUtils.join(new Object[]{a.getWeworkUserId(), a.getContactId()}, "$$"), a -> a));
            log.info("handleTarget get contactInfoMap: {}", contactInfoMap);
            return contactInfoMap;
        }
        return null;
    }

    /**
     * Loads internal room chats (target type 2) in one batch, keyed by wework room id; returns
     * null when the batch has none.
     */
    private Map<String,WeworkChatRoom> handleInnerRoomChat(List<QualityCheckLogEs> checkLogs,String corpId){
        List<String> innerRoomChat = checkLogs.stream().filter(a ->
                a.getExternalType().intValue() == 0 && a.getTargetType().intValue() == 2)
                .map(QualityCheckLogEs::getReceiveTargetId).collect(Collectors.toList());
        log.info("handleTarget  innerRoomChat: {}", innerRoomChat);
        if (CollectionUtils.isNotEmpty(innerRoomChat)) {
            List<WeworkChatRoom> innerChatRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, innerRoomChat);
            Map<String, WeworkChatRoom> innerRoomMap = innerChatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, a -> a));
            log.info("handleTarget get innerRoomMap: {}", innerRoomMap);
            return innerRoomMap;
        }
        return null;
    }

    /**
     * Works like the internal-room lookup but selects external rooms; both use
     * batchQueryChatRooms.
     */
    private Map<String,WeworkChatRoom> hanleExternalRoomChat(List<QualityCheckLogEs> checkLogs,String corpId){
        List<String> externalRoomChat = checkLogs.stream().filter(a ->
                a.getExternalType().intValue() == 1 && a.getTargetType().intValue() == 2)
                .map(QualityCheckLogEs::getReceiveTargetId).collect(Collectors.toList());
        log.info("handleTarget externalRoomChat: {}", externalRoomChat);
        if (CollectionUtils.isNotEmpty(externalRoomChat)) {
            List<WeworkChatRoom> externalChatRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, externalRoomChat);
            Map<String, WeworkChatRoom> externalRoomMap = externalChatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, a -> a));
            log.info("handleTarget get externalRoomMap: {}", externalRoomMap);
            return externalRoomMap;
        }
        return null;
    }






    /**
     * Builds a new group row with a fresh num from idGen as its public id, the trimmed name, and
     * the sender type and visibility from the request. Creator and creation time come from the
     * caller, and the row starts not deleted. The database id is left for the insert to fill.
     */
    private QualityCheckWordGroup setCheckWordGroup(QualityAddAndModReqDto reqDto, CurrentUserInfo userInfo) {
        QualityCheckWordGroup wordGroup = new QualityCheckWordGroup();
        wordGroup.setNum(idGen.getNum());
        wordGroup.setBizId(userInfo.getBizId());
        wordGroup.setCorpId(userInfo.getCorpId());
        wordGroup.setGroupName(reqDto.getSensitiveWord().trim());
        wordGroup.setSenderType(reqDto.getSenderType());
        wordGroup.setCreateTime(new Date());
        wordGroup.setCreateBy(userInfo.getId());
        wordGroup.setIsDeleted(0);
        wordGroup.setVisibleType(reqDto.getVisibleType());
        return wordGroup;
    }

    /**
     * Builds one keyword row; callers pass the key already trimmed. isDeleted is a Long here,
     * while the group row uses an Integer.
     */
    private QualityCheckWords setCheckWords(Long groupId, String key, CurrentUserInfo userInfo) {
        QualityCheckWords words = new QualityCheckWords();
        words.setBizId(userInfo.getBizId());
        words.setCorpId(userInfo.getCorpId());
        words.setGroupId(groupId);
        words.setWord(key);
        words.setCreateBy(userInfo.getId());
        words.setCreateTime(new Date());
        words.setIsDeleted(0L);
        return words;
    }

    /**
     * Builds one link row between the group and a department node, owned by the caller's biz and
     * corp.
     */
    private QualityCheckWordGroupNode setWordGroupNode(Long groupId, Long nodeId, CurrentUserInfo userInfo) {
        QualityCheckWordGroupNode groupNode = new QualityCheckWordGroupNode();
        groupNode.setBizId(userInfo.getBizId());
        groupNode.setCorpId(userInfo.getCorpId());
        groupNode.setGroupId(groupId);
        groupNode.setNodeId(nodeId);
        groupNode.setCreateTime(new Date());
        groupNode.setCreateBy(userInfo.getId());
        groupNode.setIsDeleted(0L);
        return groupNode;
    }

    /**
     * Maps the user ids the caller may manage, as returned by userRoleCommonService, to wework
     * user ids in the corp. Returns an empty list when none match. The caller later passes this
     * list to getFilteredWeworkUser, which narrows it in place.
     */
    private List<String> getManagerWeworkUserId(String corpId){
        //查询企业管理员
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        log.info("qualityList qualityList userIds: {}", userIds);
        List<WeworkUserInfo> userInfoList = weworkUserMapper.queryWeworkUserByUserIds(corpId, userIds);
        if (CollectionUtils.isNotEmpty(userInfoList)) {
            return userInfoList.stream().map(WeworkUser::getWeworkUserId).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Lists the log rows of one batch notification, filtered only by corp and batch number, with
     * no member scoping. Senders are matched by num, unlike qualityCheckListResp, which matches by
     * wework user id. The biz id for contact lookups is taken from the first log of the page.
     */
    @Override
    public List<BatchNotifyListResp> batchNotifyList(BatchNotifyListReq req) {
        log.info("batch notify list: {}", req);
        req.validate();
        String corpId = req.getCorpId();

        PageDto pageDto = req.getPageDto();

        List<QualityCheckLogEs> list = Lists.newArrayList();

        QualityCheckEsDto esDto = new QualityCheckEsDto();
        esDto.setCorpId(req.getCorpId());
        esDto.setBatchNotifyNo(req.getBatchNo());
        esDto.setPageDto(req.getPageDto());

        // The page settings come from the request and are passed through to the log query
        // unchanged.
        Page<QualityCheckLogEs> checkLogEsList = qualityLogQueryEsService.queryCheckLogList(esDto);
        if (CollectionUtils.isEmpty(checkLogEsList)) {
            log.info("qualityCheckList, checkLogs is null");
            return Collections.emptyList();
        }
        log.info("qualityCheckList query es total: {}, resultList: {}", checkLogEsList.getTotal(), checkLogEsList.getResult());
        // PageDto is optional here; totals are written back only when one was given.
        if (pageDto != null) {
            pageDto.setCount((int)checkLogEsList.getTotal());
            pageDto.setCurPageCount(checkLogEsList.size());
        }

        list = checkLogEsList.getResult();

        List<BatchNotifyListResp> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(list)){
            return result;
        }

        Set<String> weworkUserNums = Sets.newHashSet();
        Set<String> contactIds = Sets.newHashSet();

        // Sender nums are gathered into a set so each member is loaded once; inside this loop the
        // variable named log hides the class logger.
        for (QualityCheckLogEs log : list) {
            weworkUserNums.add(log.getSendWeworkUserNum());
            contactIds.add(log.getReceiveTargetId());
        }
        List<WeworkUser> weworkUserList = weworkUserMapper.queryWeworkUsersByNums(corpId, weworkUserNums);
        Map<String, WeworkUser> weworkUserMap = Maps.newHashMap();
        for (WeworkUser weworkUser : weworkUserList) {
            weworkUserMap.put(weworkUser.getNum(), weworkUser);
        }

        //处理对象
        Long bizId = list.get(0).getBizId();
        Map<String, WeworkUser> innerUserChatMap = handleInnerSingalChat(list,corpId);
        Map<String, UserContactInfo> externalContactChatMap = handleExternalSingalChat(list,bizId);
        Map<String, WeworkChatRoom> innerRoomChatMap = handleInnerRoomChat(list,corpId);
        Map<String, WeworkChatRoom> externalRoomChatMap = hanleExternalRoomChat(list, corpId);

        for (QualityCheckLogEs checkLog : list) {
            BatchNotifyListResp resp = new BatchNotifyListResp();
            resp.setWeworkUserId(checkLog.getSendWeworkUserNum());
            WeworkUser weworkUser = weworkUserMap.get(checkLog.getSendWeworkUserNum());
            if (weworkUser != null) {
                resp.setWeworkUserName(weworkUser.getName());
                resp.setWeworkUserAvatar(weworkUser.getAvatar());
            }
            resp.setTargetId(checkLog.getReceiveTargetId());
            resp.setTargetType(checkLog.getTargetType());

            Map<String, String> targetMap = getSendTargetName(checkLog, innerUserChatMap, externalContactChatMap, innerRoomChatMap, externalRoomChatMap);
            Set<String> targetNames = targetMap.keySet();
            if (CollectionUtils.isNotEmpty(targetNames)) {
                for (String targetName : targetNames) {
                    resp.setTargetName(targetName);
                }
            }
            // Type 0 rows get the fixed sensitive-word label; every other row uses the description
            // of its triggering behavior from the enum.
            if (checkLog.getType() == 0) {
                resp.setQualityTypeDesc("敏感词");
            } else {
                resp.setQualityTypeDesc(QualityBehaviorType.getByType(checkLog.getTriggerBehavior()).getDesc());
            }
            resp.setQualityBehaviorType(checkLog.getTriggerBehavior());

            resp.setSendTime(checkLog.getMsgTime());
            resp.setConversationId(checkLog.getConversationId());
            resp.setMsgId(checkLog.getMsgId());
            // Only single-chat rows (target type 1) expose the target as a contact id; room rows
            // leave it unset.
            if (checkLog.getTargetType() == 1) {
                resp.setContactId(checkLog.getReceiveTargetId());
            }

            result.add(resp);
        }
        return result;
    }
}

/*
 * Manages marketing radars: content records of type FILE_PDF, WX_GZH or LINK, the detail rows that
 * attach click tags and share users to them, and the groups that hold them. Radars and groups are
 * scoped to the logged-in user's biz or corp. Sharing creates a per-user share record with a
 * wrapped, tracked link, or reuses the one already stored for that user. Statistics, visitor lists
 * and share lists are read from access logs and joined in memory with user, contact and tag names
 * through bulk lookup maps. When a radar's share type is ADD_WEWORKUSER, a contact-way QR code
 * record is created or updated alongside it. Most public methods start from
 * LoginUtils.getCurrentUser(), so they need a logged-in request context.
 */
package com.syrizo.scrm.radar.service.impl;

import cn.mirevo.scrm.page.auth.service.WeworkOauthService;
import cn.mirevo.wework.sdk.api.external.ContactWayClient;
import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.enums.RadarShareType;
import com.syrizo.scrm.common.enums.RadarType;
import com.syrizo.scrm.common.service.CommonService;
import com.syrizo.scrm.common.service.dto.UrlInfoDto;
import com.syrizo.scrm.common.service.dto.UrlParams;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.radar.entity.MarketingRadar;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarDetail;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarGroup;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarQrcode;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarShareDetail;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarAccessLogMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarDetailMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarGroupMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarQrcodeMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarShareDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.radar.dto.req.MarketingAddRadarReqDto;
import com.syrizo.scrm.radar.dto.req.MarketingEditRadarReqDto;
import com.syrizo.scrm.radar.dto.req.MarketingRadarListReqDto;
import com.syrizo.scrm.radar.dto.req.RadarBaseReqDto;
import com.syrizo.scrm.radar.dto.req.RadarDetailReqDto;
import com.syrizo.scrm.radar.dto.req.RadarGroupBaseDto;
import com.syrizo.scrm.radar.dto.req.RadarGroupListReqDto;
import com.syrizo.scrm.radar.dto.req.SidebarRadarListReq;
import com.syrizo.scrm.radar.dto.req.SidebarRadarShareListReq;
import com.syrizo.scrm.radar.dto.resp.MarketingRadarDetailRespDto;
import com.syrizo.scrm.radar.dto.resp.MarketingRadarListRespDto;
import com.syrizo.scrm.radar.dto.resp.RadarCustomerDetailResp;
import com.syrizo.scrm.radar.dto.resp.RadarShareDetailResp;
import com.syrizo.scrm.radar.dto.resp.RadarShareDto;
import com.syrizo.scrm.radar.dto.resp.RadarShareRespDto;
import com.syrizo.scrm.radar.dto.resp.RadarStatisticDto;
import com.syrizo.scrm.radar.dto.resp.SidebarRadarListDto;
import com.syrizo.scrm.radar.dto.resp.SidebarRadarShareListDto;
import com.syrizo.scrm.radar.service.MarketingRadarService;
import com.syrizo.scrm.radar.utils.StayTimeUtil;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MarketingRadarServiceImpl implements MarketingRadarService {
    private static final Logger log = LoggerFactory.getLogger(MarketingRadarServiceImpl.class);

    /**
     * Full PDF share URL pattern: protocol, manager domain, then a path defaulting to
     * /radar/pdfRadar?id={0}. sidebarShareRadar fills {0} with MessageFormat, so a literal single
     * quote in a configured path must be doubled to survive formatting.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${radar.pdf.url.format:/radar/pdfRadar?id={0}}")
    private String radarPdfUrlFormat;

    /**
     * WX_GZH counterpart of radarPdfUrlFormat, with the same {0} placeholder for the share detail
     * num and the same MessageFormat quoting rule.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${radar.mp.url.format:/radar/mpRadar?id={0}}")
    private String radarMpUrlFormat;

    @Autowired
    private MarketingRadarMapper marketingRadarMapper;
    @Autowired
    private MarketingRadarDetailMapper marketingRadarDetailMapper;
    @Autowired
    private MarketingRadarShareDetailMapper marketingRadarShareDetailMapper;
    @Resource
    private MarketingRadarAccessLogMapper marketingRadarAccessLogMapper;
    @Autowired
    private MarketingRadarGroupMapper marketingRadarGroupMapper;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Resource
    private MarketingRadarQrcodeMapper marketingRadarQrcodeMapper;
    @Autowired
    private ContactWayClient contactWayClient;
    @Autowired
    private WeworkOauthService weworkOauthService;
    @Autowired
    private CommonService commonService;

    /**
     * Inserts the radar, then its detail rows, then, for ADD_WEWORKUSER, a QR code row, all in one
     * transaction. A runtime exception from a mapper undoes the earlier inserts. An exception from
     * the remote QR create does not, because createRadarWeworkUserQrcode catches it and stores the
     * message instead. Returns the generated num, which is the key used by details, QR codes and
     * shares.
     */
    @Override
    @Transactional
    public String add(MarketingAddRadarReqDto req) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        // edit passes the loaded entity here instead of null. Every field set below is applied on
        // top of what the request produced.
        MarketingRadar radar = req.convertToPO(null);
        radar.setBizId(user.getBizId());
        radar.setCorpId(user.getCorpId());
        radar.setCreateby(user.getWeworkUserNum());
        radar.setCreateName(user.getName());
        // The generated num, not the database key, is what every other table and the API use to
        // refer to this radar.
        radar.setNum(idGen.getNum());
        radar.setCreateTime(new Date());
        radar.setIsDeleted(NumberUtils.INTEGER_ZERO);
        // Only WX_GZH radars get their page HTML fetched. When getUrlInfo returns null, content
        // keeps the value convertToPO produced.
        if (req.getType() == RadarType.WX_GZH.getValue()) {
            UrlParams params = new UrlParams();
            params.setUrl(req.getUrl());
            UrlInfoDto infoDto = commonService.getUrlInfo(params);
            if (Objects.nonNull(infoDto)) {
                radar.setContent(infoDto.getHtml());
            }
        }
        // The radar num is already set, so detail and QR rows can be written after this insert
        // within the same transaction.
        marketingRadarMapper.insert(radar);
        batchInsertRadarDetail(user, req, radar.getNum());
        // 接入员工活码
        if (req.getShareType() == RadarShareType.ADD_WEWORKUSER.getValue()) {
            // The share user nums are collected into a set, so duplicates from the request produce
            // only one QR user and one joined entry.
            Set<String> shareWeworkUserNums = Sets.newHashSet(req.getShareWeworkUserNums());
            createRadarWeworkUserQrcode(user.getBizId(), user.getCorpId(), radar.getNum(), shareWeworkUserNums);
        }
        return radar.getNum();
    }

    /**
     * Builds one row per click tag (type 1) when isClickTag is 1, and one row per share user (type
     * 2) when shareType is 2. fkNum holds the tag num or the user num. buildDetail reads the rows
     * back by those same type values. For example, 2 tags and 3 share users give 5 rows and 5
     * idGen calls. The request's tag list must be non-null when its flag is set, and the user list
     * non-null when share type is 2.
     */
    void batchInsertRadarDetail(CurrentUserInfo user, MarketingAddRadarReqDto req, String marketingRadarNum) {
        List<MarketingRadarDetail> details = Lists.newArrayList();
        // Rows are created per list entry without deduplication, so a tag id repeated in the
        // request yields two type-1 rows.
        if (req.getIsClickTag() == NumberUtils.INTEGER_ONE.intValue()) {
            MarketingRadarDetail tag = null;
            for (String tagNum : req.getClickTagIds()) {
                tag = new MarketingRadarDetail();
                tag.setBizId(user.getBizId());
                tag.setCorpId(user.getCorpId());
                tag.setFkNum(tagNum);
                tag.setMarketingRadarNum(marketingRadarNum);
                tag.setNum(idGen.getNum());
                tag.setType(1);
                tag.setCreateTime(new Date());
                tag.setUpdateTime(new Date());
                tag.setIsDeleted(0);
                tag.setCreateBy(user.getWeworkUserNum());
                details.add(tag);
            }
        }

        // The share-user branch tests the literal 2, while add and edit test
        // RadarShareType.ADD_WEWORKUSER for the QR code.
        if (req.getShareType() == NumberUtils.INTEGER_TWO.intValue()) {
            MarketingRadarDetail shareUser = null;
            for (String weworkUserNum : req.getShareWeworkUserNums()) {
                shareUser = new MarketingRadarDetail();
                shareUser.setBizId(user.getBizId());
                shareUser.setCorpId(user.getCorpId());
                shareUser.setFkNum(weworkUserNum);
                shareUser.setMarketingRadarNum(marketingRadarNum);
                shareUser.setNum(idGen.getNum());
                shareUser.setType(2);
                shareUser.setCreateTime(new Date());
                shareUser.setUpdateTime(new Date());
                shareUser.setIsDeleted(0);
                shareUser.setCreateBy(user.getWeworkUserNum());
                details.add(shareUser);
            }
        }
        log.info("MarketingRadarServiceImpl.batchInsertRadarDetail.details:{}", details);
        // Skipping the insert when there are no rows keeps batchInsert from ever receiving an
        // empty list, for example when neither tags nor share users are enabled.
        if (CollectionUtils.isNotEmpty(details)) {
            marketingRadarDetailMapper.batchInsert(details);
        }
    }

    /**
     * Loads the radar within the caller's biz and refuses missing or soft-deleted ones with
     * IllegalArgumentException. It then overlays the request, refreshes WX_GZH content, replaces
     * all detail rows, updates the radar and syncs the QR code. Any user of the same biz may edit;
     * unlike del, there is no creator check.
     */
    @Override
    @Transactional
    public String edit(MarketingEditRadarReqDto req) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        // Scoping by bizId makes a radar of another biz look absent, so the first check rejects
        // it.
        MarketingRadar radar = marketingRadarMapper.queryByNum(req.getId(), user.getBizId());
        Preconditions.checkArgument(radar != null, "无权操作"); //非法操作
        Preconditions.checkArgument(radar.getIsDeleted().intValue() == NumberUtils.INTEGER_ZERO.intValue(), "已删除信息不能编辑");

        // The reassigned entity keeps the loaded num, which deleteAndSave and the QR lookup below
        // use as the key.
        radar = req.convertToPO(radar);
        radar.setUpdateTime(new Date());
        radar.setUpdateby(user.getWeworkUserNum());

        if (req.getType() == RadarType.WX_GZH.getValue()) {
            UrlParams params = new UrlParams();
            params.setUrl(req.getUrl());
            UrlInfoDto infoDto = commonService.getUrlInfo(params);
            if (Objects.nonNull(infoDto)) {
                radar.setContent(infoDto.getHtml());
            }
        }

        // Detail rows are fully replaced, so a tag or share user missing from the request loses
        // its row.
        deleteAndSave(user, req, radar.getNum());
        marketingRadarMapper.updateByPrimaryKey(radar);
        // Only ADD_WEWORKUSER touches the QR code. Other share types leave any existing QR row as
        // it is.
        if (req.getShareType() == RadarShareType.ADD_WEWORKUSER.getValue()) {
            MarketingRadarQrcode radarQrcode = marketingRadarQrcodeMapper.queryRadarQrcode(user.getCorpId(), radar.getNum());
            Set<String> shareWeworkUserNums = Sets.newHashSet(req.getShareWeworkUserNums());
            // A missing row or a blank configId means no remote contact way exists yet, for
            // example after a failed create, so a fresh create is attempted rather than an update.
            if (radarQrcode == null || StringUtils.isEmpty(radarQrcode.getConfigId())) {
                createRadarWeworkUserQrcode(user.getBizId(), user.getCorpId(), radar.getNum(), shareWeworkUserNums);
            } else {
                updateRadarWeworkUserQrcode(radarQrcode, shareWeworkUserNums);
            }
        }
        return radar.getNum();
    }

    /**
     * The delete must come before the insert: batchInsertRadarDetail writes rows under the same
     * radar num, and deleting afterwards would remove the rows just written.
     */
    void deleteAndSave(CurrentUserInfo user, MarketingAddRadarReqDto req, String marketingRadarNum) {
        log.info("MarketingRadarServiceImpl.deleteAndSave.req:{}", marketingRadarNum);
        marketingRadarDetailMapper.deleteByMarketingRadarNum(marketingRadarNum, user.getBizId());
        batchInsertRadarDetail(user, req, marketingRadarNum);
    }

    /**
     * Soft-deletes a radar. Only its creator may do this: the biz-scoped lookup and the createby
     * comparison both fail with IllegalArgumentException otherwise. The radar row stays, with
     * isDeleted 1, while its detail rows are removed through the mapper. Group counts and
     * sidebarShareRadar's deleted check depend on that flag.
     */
    @Override
    @Transactional
    public void del(String num) {
        log.info("MarketingRadarServiceImpl.del.num:{}", num);
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        MarketingRadar radar = marketingRadarMapper.queryByNum(num, user.getBizId());
        Preconditions.checkArgument(radar != null, "无权操作"); //非法操作
        Preconditions.checkArgument(radar.getCreateby().equals(user.getWeworkUserNum()), "无权操作");  //非法操作

        radar.setIsDeleted(NumberUtils.INTEGER_ONE);
        radar.setUpdateTime(new Date());
        marketingRadarMapper.updateByPrimaryKey(radar);

        marketingRadarDetailMapper.deleteByMarketingRadarNum(radar.getNum(), user.getBizId());
    }

    /**
     * Looks the radar up within the caller's biz and hands it to buildDetail.
     */
    @Override
    public MarketingRadarDetailRespDto getDetail(String num) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        MarketingRadar radar = marketingRadarMapper.queryByNum(num, user.getBizId());
        return buildDetail(user, radar);
    }

    /**
     * Converts the radar, then enriches it. The group name comes from a corp-scoped group lookup.
     * Tag names are added only when isClickTag is 1, and share-user names only when shareType is
     * 2, each taken from the matching type of detail row. Ids are collected into sets, so repeated
     * fkNums cause one lookup entry each. Tag order follows the iteration order of the returned
     * map. User order follows the list the user mapper returns.
     */
    MarketingRadarDetailRespDto buildDetail(CurrentUserInfo user, MarketingRadar radar) {
        MarketingRadarDetailRespDto respDto = MarketingRadarDetailRespDto.convertPOToDto(radar);
        // A missing group, such as a groupNum that matches no group, simply leaves groupName
        // unset.
        MarketingRadarGroup radarGroup = marketingRadarGroupMapper.queryGroupByNum(radar.getGroupNum(), user.getCorpId());
        if (radarGroup != null) {
            String groupName = radarGroup.getGroupName();
            respDto.setGroupName(groupName);
        }

        List<MarketingRadarDetail> details = marketingRadarDetailMapper.queryByMarketingRadarNum(radar.getNum(), user.getBizId());
        if (CollectionUtils.isNotEmpty(details)) {
            if (radar.getIsClickTag().intValue() == NumberUtils.INTEGER_ONE.intValue()) {
                Collection<String> tagIds = details.stream()
                        .filter(p -> p.getType().intValue() == NumberUtils.INTEGER_ONE.intValue())
                        .map(MarketingRadarDetail::getFkNum)
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(tagIds)) {
                    Map<String, String> r = weworkTagMapper.queryTagIdAndName(user.getCorpId(), tagIds);
                    if (r != null && !r.isEmpty()) {
                        List<StrIdAndNameDto> tags = Lists.newArrayList();
                        r.forEach((id, name) -> tags.add(new StrIdAndNameDto(id, name)));
                        respDto.setTags(tags);
                    }
                }
            }

            if (radar.getShareType().intValue() == NumberUtils.INTEGER_TWO.intValue()) {
                Collection<String> userNums = details.stream()
                        .filter(p -> p.getType().intValue() == NumberUtils.INTEGER_TWO.intValue())
                        .map(MarketingRadarDetail::getFkNum)
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(userNums)) {
                    List<WeworkUser> users = weworkUserMapper.getWeworkUserIdsByNum(user.getCorpId(), userNums);
                    if (CollectionUtils.isNotEmpty(users)) {
                        List<StrIdAndNameDto> shareUsers = users.stream().map(it -> new StrIdAndNameDto(it.getNum(), it.getName())).collect(Collectors.toList());
                        respDto.setShareUser(shareUsers);
                    }
                }
            }
        }
        return respDto;
    }

    /**
     * Reads one page of radars by offset and size, then writes total and current-page counts back
     * into the request's PageDto, which is how callers read paging totals. An empty page returns
     * null and leaves the count untouched. Tag ids, click counts and distinct visitor counts are
     * fetched once per page as maps keyed by radar num. Tag names are then fetched with one query
     * per radar that has tags.
     */
    @Override
    public List<MarketingRadarListRespDto> queryList(MarketingRadarListReqDto req) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        List<MarketingRadarListRespDto> data = Lists.newArrayList();
        List<MarketingRadar> radars =
                marketingRadarMapper.queryByParams(req.getTitle(), req.getGroupNum(), req.getCreateByNum(),
                        user.getCorpId(), req.getPageDto().getOffset(), req.getPageDto().getPageSize());
        if (CollectionUtils.isEmpty(radars)) {
            log.warn("queryList, 未查询到雷达记录数据");
            return null;
        }
        int count = marketingRadarMapper.queryCountByParams(req.getTitle(),
                req.getGroupNum(), req.getCreateByNum(), user.getCorpId());
        req.getPageDto().setCount(count);
        req.getPageDto().setCurPageCount(radars.size());

        List<String> radarNums = radars.stream().map(MarketingRadar::getNum).collect(Collectors.toList());
        Map<String, List<String>> tagIdsMap = marketingRadarDetailMapper.queryNumsByFKnums(radarNums, user.getBizId());
        log.info("queryList, tagNumsMap: {}", tagIdsMap);
        Map<String, Integer> clickCountMap = marketingRadarAccessLogMapper.queryClickCount(user.getCorpId(), radarNums);
        log.info("queryList, clickCountMap: {}", clickCountMap);
        // Passing null for both time bounds asks for counts over the whole period, as
        // sidebarRadarList does for its totals.
        Map<String, Integer> personCountMap = marketingRadarAccessLogMapper.queryClickPersonsByRadarGroup(user.getCorpId(), radarNums, null, null);
        log.info("queryList, personCountMap: {}", personCountMap);
        for (MarketingRadar radar : radars) {
            MarketingRadarListRespDto detail = new MarketingRadarListRespDto();
            detail.setId(radar.getNum());
            detail.setType(radar.getType());
            detail.setTitle(radar.getTitle());
            detail.setFileName(radar.getFileName());
            detail.setFileSize(radar.getFileSize());
            detail.setUrl(radar.getUrl());
            detail.setSource(radar.getSource());
            detail.setLinkTitle(radar.getLinkTitle());
            detail.setLinkDesc(radar.getLinkDesc());
            detail.setLinkAvatar(radar.getLinkAvatar());
            detail.setCreateByNum(radar.getCreateby());
            detail.setCreateByName(radar.getCreateName());
            detail.setCreateTime(radar.getCreateTime());

            // A radar missing from either count map keeps a null count here; sidebarRadarList
            // defaults the same case to 0.
            if (personCountMap != null) {
                Integer personCount = personCountMap.get(radar.getNum());
                detail.setPersonCount(personCount);
            }

            if (clickCountMap != null) {
                Integer viewCount = clickCountMap.get(radar.getNum());
                detail.setViewCount(viewCount);
            }

            //组装tag信息
            if (tagIdsMap != null) {
                List<String> tagIds = tagIdsMap.get(radar.getNum());
                if (CollectionUtils.isNotEmpty(tagIds)) {
                    Map<String, String> r = weworkTagMapper.queryTagIdAndName(user.getCorpId(), tagIds);
                    if (r != null && !r.isEmpty()) {
                        List<StrIdAndNameDto> tags = Lists.newArrayList();
                        r.forEach((id, name) -> tags.add(new StrIdAndNameDto(id, name)));
                        detail.setTags(tags);
                    }
                }
            }
            data.add(detail);
        }
        return data;
    }

    /**
     * Returns id/name pairs of radars in the caller's biz matching the title. A blank title skips
     * the query and gives an empty list, never null.
     */
    @Override
    public List<StrIdAndNameDto> queryByName(String title) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        List<StrIdAndNameDto> data = Lists.newArrayList();
        if (StringUtils.isNotBlank(title)) {
            List<MarketingRadar> radars = marketingRadarMapper.queryByTitle(title, user.getBizId());
            if (CollectionUtils.isNotEmpty(radars)) {
                for (MarketingRadar radar : radars) {
                    StrIdAndNameDto item = new StrIdAndNameDto();
                    item.setId(radar.getNum());
                    item.setName(radar.getTitle());
                    data.add(item);
                }
            }
        }
        return data;
    }

    /**
     * Lists each distinct creator once, in the order first seen. The name comes from that
     * creator's first radar. For example, radars created by A, B, A give [A, B]. List.contains is
     * linear, so the loop grows quadratically with the number of radars.
     */
    @Override
    public List<StrIdAndNameDto> radarCreateList() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        List<StrIdAndNameDto> data = Lists.newArrayList();
        List<MarketingRadar> radars = marketingRadarMapper.queryAll(user.getBizId());
        if (CollectionUtils.isNotEmpty(radars)) {
            List<String> idList = Lists.newArrayList();
            for (MarketingRadar radar : radars) {
                if (!idList.contains(radar.getCreateby())) {
                    idList.add(radar.getCreateby());
                    StrIdAndNameDto item = new StrIdAndNameDto();
                    item.setId(radar.getCreateby());
                    item.setName(radar.getCreateName());
                    data.add(item);
                }
            }
        }
        return data;
    }

    /**
     * Lists the users who shared a radar, with names resolved by num. A blank radarId returns
     * null, and no shares returns an empty list. A user num absent from the name map gets a null
     * name. The three null arguments leave the share query without time or user filters.
     */
    @Override
    public List<StrIdAndNameDto> radarShareUserList(RadarBaseReqDto reqDto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        List<StrIdAndNameDto> data = Lists.newArrayList();
        String radarId = reqDto.getRadarId();
        if (StringUtils.isBlank(radarId)) {
            log.info("radarShareUserList radarId is null ");
            return null;
        }

        List<String> shareNums = marketingRadarShareDetailMapper.getShareWeworkUserNums(user.getCorpId(), radarId, null, null, null);
        if (CollectionUtils.isEmpty(shareNums)) {
            log.info("radarShareUserList shareNums is null radarId: {}", radarId);
            return data;
        }

        Map<String, String> weworkUserMaps = weworkUserMapper.queryWeworkUserNameMapByNums(user.getCorpId(), shareNums);
        for (String shareNum : shareNums) {
            StrIdAndNameDto dto = new StrIdAndNameDto();
            dto.setId(shareNum);
            dto.setName(weworkUserMaps.get(shareNum));
            data.add(dto);
        }
        return data;
    }

    /**
     * Reuses the sidebar share flow and returns only its link.
     */
    @Override
    public String share(String num) {
        RadarShareDto radarShareDto = sidebarShareRadar(num);
        return radarShareDto.getLink();
    }

    /**
     * Returns the title, description and tracked link for sharing a radar. The description source
     * depends on type: file name for FILE_PDF, source for WX_GZH, link description plus image for
     * LINK. A link already stored for this corp, radar and user is reused, so repeated shares by
     * one user give the same URL. Otherwise a new share detail is inserted and its num is embedded
     * in the URL, which later ties visits back to the sharer.
     */
    @Override
    @Transactional
    public RadarShareDto sidebarShareRadar(String num) {
        log.info("sidebar shareRadar params: {}", num);
        if (StringUtils.isBlank(num)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "雷达id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        MarketingRadar radar = new MarketingRadar();
        radar.setCorpId(corpId);
        radar.setNum(num);
        // Every non-null field of the probe entity (corp id and num) acts as a criterion, so a
        // radar of another corp is not found and the exception below is thrown.
        radar = marketingRadarMapper.selectOne(radar);
        if (radar == null || radar.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "雷达不存在或者已删除");
        }

        RadarShareDto result = new RadarShareDto();
        result.setTitle(radar.getTitle());
        if (radar.getType() == RadarType.FILE_PDF.getValue()) {
            result.setDesc(radar.getFileName());
        } else if (radar.getType() == RadarType.WX_GZH.getValue()) {
            result.setDesc(radar.getSource());
        } else if (radar.getType() == RadarType.LINK.getValue()) {
            result.setDesc(radar.getLinkDesc());
            result.setImgUrl(radar.getLinkAvatar());
        }

        // 分享历史里面查看可用的链接，存在分享历史，原路返回
        List<MarketingRadarShareDetail> existList = marketingRadarShareDetailMapper.queryExistShare(
                corpId, num, userInfo.getId(), userInfo.getWeworkUserNum());
        // When several stored shares match, the first row returned is used.
        if (CollectionUtils.isNotEmpty(existList)) {
            result.setLink(existList.get(0).getShareUrl());
            return result;
        }

        // 营销雷达分享明细
        MarketingRadarShareDetail shareDetail = new MarketingRadarShareDetail();
        shareDetail.setBizId(userInfo.getBizId());
        shareDetail.setCorpId(userInfo.getCorpId());
        shareDetail.setNum(idGen.getNum());

        String originUrl = null;
        // Every type except WX_GZH, LINK included, uses the PDF page. With the default pattern,
        // share num 123 becomes protocol + domain + /radar/pdfRadar?id=123. The num is a String,
        // so MessageFormat inserts it without number grouping.
        if (radar.getType() == RadarType.FILE_PDF.getValue()) {
            originUrl = MessageFormat.format(radarPdfUrlFormat, shareDetail.getNum());
        } else if (radar.getType() == RadarType.WX_GZH.getValue()) {
            originUrl = MessageFormat.format(radarMpUrlFormat, shareDetail.getNum());
        } else {
            originUrl = MessageFormat.format(radarPdfUrlFormat, shareDetail.getNum());
        }
        // The raw URL is wrapped by the OAuth service with RADAR_URL type and the share num. The
        // wrapped result, not originUrl, is what gets stored and returned.
        shareDetail.setShareUrl(weworkOauthService.wrapUrl(userInfo.getBizId(),
                userInfo.getCorpId(), originUrl, shareDetail.getNum(), OauthShortUrlTypeEnum.RADAR_URL.getValue()));
        shareDetail.setMarketingRadarNum(radar.getNum());
        shareDetail.setShareWeworkUserNum(userInfo.getWeworkUserNum());
        shareDetail.setShareUserId(userInfo.getId());
        shareDetail.setCreateTime(new Date());

        marketingRadarShareDetailMapper.insert(shareDetail);
        result.setLink(shareDetail.getShareUrl());
        return result;
    }

    /**
     * Returns distinct visitors and total clicks for a radar, both for today and overall. The
     * radar must exist in the caller's corp and not be deleted. Today's window comes from
     * DateUtil's start and end of day. Null bounds remove the time filter for the totals, so each
     * total is at least the matching today value.
     */
    @Override
    public RadarStatisticDto sidebarRadarStatistic(String num) {
        log.info("sidebar radar statistic params: {}", num);
        if (StringUtils.isBlank(num)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "雷达id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        MarketingRadar radar = new MarketingRadar();
        radar.setCorpId(corpId);
        radar.setNum(num);
        radar = marketingRadarMapper.selectOne(radar);
        if (radar == null || radar.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "雷达不存在或者已删除");
        }

        Date todayStartTime = DateUtil.getTodayStartTime();
        Date todayEndTime = DateUtil.getTodayEndTime();

        RadarStatisticDto statisticDto = new RadarStatisticDto();

        int todayClickPersons = marketingRadarAccessLogMapper.queryClickPersons(corpId, radar.getNum(),
                todayStartTime, todayEndTime);

        int todayClicks = marketingRadarAccessLogMapper.queryClicks(corpId, radar.getNum(),
                todayStartTime, todayEndTime);

        int totalClickPersons = marketingRadarAccessLogMapper.queryClickPersons(corpId, radar.getNum(), null, null);

        int totalClicks = marketingRadarAccessLogMapper.queryClicks(corpId, radar.getNum(), null, null);

        statisticDto.setTodayClickPersons(todayClickPersons);
        statisticDto.setTodayClicks(todayClicks);
        statisticDto.setTotalClickPersons(totalClickPersons);
        statisticDto.setTotalClicks(totalClicks);
        return statisticDto;
    }

    /**
     * Pages the radar list for the sidebar with PageHelper, filtered by query text, group and
     * type, and writes the total back into the request's PageDto. Type-specific fields are copied
     * only for the matching type. Today and all-time visitor counts come from two map queries over
     * the page's radar nums. A radar with no visits gets 0 in each.
     */
    @Override
    public List<SidebarRadarListDto> sidebarRadarList(SidebarRadarListReq params) {
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (params.getPageDto() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页参数不能为空");
        }

        log.info("sidebar radarList params: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        PageDto pageDto = params.getPageDto();
        // PageHelper applies the page limits to the first query run inside the lambda and also
        // runs a count query. getTotal therefore reflects all matches, not only this page.
        Page<MarketingRadar> page = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize())
                .doSelectPage(() -> marketingRadarMapper.querySidebarRadarList(userInfo.getCorpId(),
                params.getQuery(), params.getGroupId(), params.getType()));
        // The long total is narrowed to int for PageDto. Totals above Integer.MAX_VALUE would
        // wrap.
        pageDto.setCount((int) page.getTotal());

        List<MarketingRadar> list = page.getResult();
        List<String> radarNums = list.stream().map(MarketingRadar::getNum).collect(Collectors.toList());

        Date todayStartTime = DateUtil.getTodayStartTime();
        Date todayEndTime = DateUtil.getTodayEndTime();

        Map<String, Integer> radarTodayStatisticMap = marketingRadarAccessLogMapper
                .queryClickPersonsByRadarGroup(userInfo.getCorpId(), radarNums, todayStartTime, todayEndTime);

        Map<String, Integer> radarTotalStatisticMap = marketingRadarAccessLogMapper
                .queryClickPersonsByRadarGroup(userInfo.getCorpId(), radarNums, null, null);

        List<SidebarRadarListDto> result = Lists.newArrayListWithCapacity(list.size());
        for (MarketingRadar radar : list) {
            SidebarRadarListDto dto = new SidebarRadarListDto();
            dto.setId(radar.getNum());
            dto.setTitle(radar.getTitle());
            dto.setType(radar.getType());
            dto.setUrl(radar.getUrl());
            if (radar.getType() == RadarType.FILE_PDF.getValue()) {
                dto.setFileName(radar.getFileName());
                dto.setFileSize(radar.getFileSize());
            } else if (radar.getType() == RadarType.WX_GZH.getValue()) {
                dto.setSource(radar.getSource());
            } else if (radar.getType() == RadarType.LINK.getValue()) {
                dto.setLinkTitle(radar.getLinkTitle());
                dto.setLinkAvatar(radar.getLinkAvatar());
                dto.setLinkDesc(radar.getLinkDesc());
            }
            dto.setTodayClickPersons(radarTodayStatisticMap.getOrDefault(radar.getNum(), 0));
            dto.setTotalClickPersons(radarTotalStatisticMap.getOrDefault(radar.getNum(), 0));

            result.add(dto);
        }
        return result;
    }

    /**
     * Pages the access logs of one radar for the sidebar, each row enriched with share name,
     * visitor data, corp name and whether the visitor is the current user's own customer. Type 1
     * limits the logs to links shared by the current user; any other type, or none, shows every
     * sharer. Names and relations come from one map query each for the whole page. The radar title
     * is looked up once and copied into every row.
     */
    @Override
    public List<SidebarRadarShareListDto> sidebarShareList(SidebarRadarShareListReq params) {
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isBlank(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "id 不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        PageDto pageDto = params.getPageDto();
        if (pageDto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页参数不能为空");
        }

        Page<MarketingRadarAccessLog> page = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize())
                .doSelectPage(() -> {
                    String shareWeworkUserNum = null;
                    // The filter is computed inside the lambda, but it only reads request and user
                    // data, so running it there does not affect which statement PageHelper pages.
                    if (params.getType() != null && params.getType() == 1) {
                        shareWeworkUserNum = userInfo.getWeworkUserNum();
                    }
                    marketingRadarAccessLogMapper.queryShareLogList(corpId, params.getId(),
                            params.getQuery(), shareWeworkUserNum);
                });
        pageDto.setCount((int) page.getTotal());

        List<MarketingRadarAccessLog> list = page.getResult();
        List<SidebarRadarShareListDto> result = Lists.newArrayListWithCapacity(list.size());
        Set<String> radarShareNums = list.stream().map(MarketingRadarAccessLog::getMarketingRadarShareNum).collect(Collectors.toSet());
        Map<String, String> shareNameMap = marketingRadarShareDetailMapper.queryShareNames(corpId, radarShareNums);

        MarketingRadar radar = marketingRadarMapper.queryByNum(params.getId(), userInfo.getBizId());

        // Blank contact ids, presumably visitors not linked to a contact, are dropped before the
        // relation and corp-name lookups.
        Set<String> contactIds = list.stream().map(MarketingRadarAccessLog::getContactId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // The map is keyed by contact id and carries the integer flag used as isSelfCustomer for
        // the current user's wework user id.
        Map<String, Integer> contactMap = weworkContactRelationMapper.queryWeworkUserOfContacts(corpId, userInfo.getWeworkUserId(), contactIds);

        Map<String, String> contactCorpNameMap = weworkContactMapper.queryContactCorpNameMap(corpId, contactIds);
        for (MarketingRadarAccessLog accessLog : list) {
            SidebarRadarShareListDto dto = new SidebarRadarShareListDto();
            dto.setId(accessLog.getNum());
            dto.setTitle(radar.getTitle());
            dto.setContactId(accessLog.getContactId());
            dto.setName(accessLog.getVisitorNickName());
            dto.setAvatar(accessLog.getVisitorAvatar());
            dto.setIsCommunication(accessLog.getIsCommunication());
            dto.setVisitBeginTime(accessLog.getVisitBeginTime());
            dto.setFinishPercent(accessLog.getFinishPercent());
            dto.setStayTime(accessLog.getStayTime());
            dto.setShareName(shareNameMap.get(accessLog.getMarketingRadarShareNum()));
            // Rows without a contact id always get isSelfCustomer 0 and no corp name.
            if (StringUtils.isNotBlank(accessLog.getContactId())) {
                dto.setIsSelfCustomer(contactMap.getOrDefault(accessLog.getContactId(), 0));
                dto.setCorpName(contactCorpNameMap.get(accessLog.getContactId()));
            } else {
                dto.setIsSelfCustomer(0);
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * Marks one access log as communicated (isCommunication 1). A blank num, an unknown log and a
     * log outside the caller's corp all give the same "not found" BusinessException. The selective
     * update writes only the non-null fields of the loaded entity.
     */
    @Override
    @Transactional
    public void updateCommunication(String num) {
        if (StringUtils.isBlank(num)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        MarketingRadarAccessLog accessLog = new MarketingRadarAccessLog();
        accessLog.setNum(num);
        accessLog = marketingRadarAccessLogMapper.selectOne(accessLog);
        if (accessLog == null || !isAccessLogOfCorp(accessLog, userInfo.getCorpId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到对应的浏览记录");
        }

        accessLog.setIsCommunication(1);
        marketingRadarAccessLogMapper.updateByPrimaryKeySelective(accessLog);
    }

    /**
     * The access log's corp is checked indirectly: its share num must resolve through
     * queryShareNames within the given corp. A log with a blank share num is treated as foreign,
     * so updateCommunication rejects it.
     */
    private boolean isAccessLogOfCorp(MarketingRadarAccessLog accessLog, String corpId) {
        String shareNum = accessLog.getMarketingRadarShareNum();
        if (StringUtils.isBlank(shareNum)) {
            return false;
        }
        Map<String, String> shareNameMap = marketingRadarShareDetailMapper.queryShareNames(corpId, Sets.newHashSet(shareNum));
        return shareNameMap != null && shareNameMap.containsKey(shareNum);
    }

    /**
     * Pages the visits to a radar by offset and size, filtered by share time range, share user and
     * visitor nickname, after reqDto.validate(). No rows returns an empty list and leaves the page
     * count untouched. Otherwise the count is written back into the PageDto. User names, share
     * names and contacts are each fetched once for the whole page, then attached per log. View
     * length goes through StayTimeUtil.
     */
    @Override
    public List<RadarCustomerDetailResp> queryCustomerList(RadarDetailReqDto reqDto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("queryCustomerList getCorpId: {}, userId: {}", user.getCorpId(), user.getId());

        reqDto.validate();

        List<RadarCustomerDetailResp> resps = Lists.newArrayList();
        List<MarketingRadarAccessLog> accessLogs = marketingRadarAccessLogMapper.queryShareListByCustomer(user.getCorpId(), reqDto.getRadarId(), reqDto.getShareStartTime(), reqDto.getShareEndTime(), reqDto.getShareUserNum(), reqDto.getCustomerNickName(), reqDto.getPageDto().getOffset(), reqDto.getPageDto().getPageSize());
        if (CollectionUtils.isEmpty(accessLogs)) {
            log.info("queryCustomerList 未查询到记录");
            return resps;
        }

        Integer count = marketingRadarAccessLogMapper.queryShareListCountByCustomer(user.getCorpId(), reqDto.getRadarId(), reqDto.getShareStartTime(), reqDto.getShareEndTime(), reqDto.getShareUserNum(), reqDto.getCustomerNickName());
        reqDto.getPageDto().setCount(count);
        reqDto.getPageDto().setCurPageCount(accessLogs.size());

        List<String> weworkUserNums = accessLogs.stream().map(MarketingRadarAccessLog::getWeworkUserNum).collect(Collectors.toList());

        Map<String, String> weworkUserMap = weworkUserMapper.queryWeworkUserNameMapByNums(user.getCorpId(), weworkUserNums);
        log.info("queryCustomerList weworkUserMap : {}", weworkUserMap);

        Set<String> radarShareNum = accessLogs.stream().map(MarketingRadarAccessLog::getMarketingRadarShareNum).collect(Collectors.toSet());
        Map<String, String> shareNumMap = marketingRadarShareDetailMapper.queryShareNames(user.getCorpId(), radarShareNum);
        log.info("queryCustomerList shareNumMap : {}", shareNumMap);

        // Contact ids are not filtered here, so blank or null ids are part of the lookup. The loop
        // only resolves non-blank ones.
        Set<String> contactIds = accessLogs.stream().map(MarketingRadarAccessLog::getContactId).collect(Collectors.toSet());
        List<WeworkContact> weworkContacts = weworkContactMapper.queryWeworkContactList(user.getCorpId(), contactIds);
        // Collectors.toMap throws IllegalStateException on a repeated key. The contact list must
        // therefore hold at most one contact per contact id.
        Map<String, WeworkContact> contactId2Entity = weworkContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, a -> a));
        log.info("queryCustomerList contactCorpNameMap : {}", JSON.toJSONString(weworkContacts));

        for (MarketingRadarAccessLog accessLog : accessLogs) {
            RadarCustomerDetailResp detailResp = new RadarCustomerDetailResp();
            detailResp.setContactAvatar(accessLog.getVisitorAvatar());
            detailResp.setContactNickName(accessLog.getVisitorNickName());
            detailResp.setContactId(accessLog.getContactId());

            if (StringUtils.isNotBlank(accessLog.getContactId())) {
                WeworkContact weworkContact = contactId2Entity.get(accessLog.getContactId());
                if (Objects.nonNull(weworkContact)) {
                    detailResp.setCustomerNum(weworkContact.getCustomerNum());
                    detailResp.setContactTips(weworkContact.getCorpName());
                }
            }

            detailResp.setIsNewFriend(accessLog.getFriendshipType());
            // The log's weworkUserNum is reported as the adding user, and its name comes from the
            // map built above.
            detailResp.setAddWeworkNum(accessLog.getWeworkUserNum());

            if (weworkUserMap != null) {
                String weworkUserName = weworkUserMap.get(accessLog.getWeworkUserNum());
                detailResp.setAddWeworkName(weworkUserName);
            }

            detailResp.setViewTime(accessLog.getVisitBeginTime());
            Long stayTime = accessLog.getStayTime();
            detailResp.setViewLength(StayTimeUtil.transTime(stayTime));

            detailResp.setViewPercent(accessLog.getFinishPercent());

            if (shareNumMap != null) {
                String shareName = shareNumMap.get(accessLog.getMarketingRadarShareNum());
                detailResp.setShareWeworkName(shareName);
            }
            resps.add(detailResp);
        }
        return resps;
    }

    /**
     * Summarises sharing of a radar per share user within the requested time range, after
     * reqDto.validate(). No share users returns null. Each user's logs are loaded with one query
     * per user. Share count is the number of distinct contact ids, view count is the number of
     * logs, and add count is the number of logs with friendship type 1. For example, contacts [c1,
     * c1, c2] with friendship types [1, 0, 0] give 2, 3 and 1.
     */
    @Override
    public RadarShareRespDto queryShareList(RadarDetailReqDto reqDto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("queryCustomerList getCorpId: {}, userId: {}", user.getCorpId(), user.getId());

        reqDto.validate();

        RadarShareRespDto respDto = new RadarShareRespDto();
        List<String> shareNums = marketingRadarShareDetailMapper.getShareWeworkUserNums(user.getCorpId(), reqDto.getRadarId(), reqDto.getShareStartTime(), reqDto.getShareEndTime(), reqDto.getShareUserNum());
        if (CollectionUtils.isEmpty(shareNums)) {
            log.info("queryCustomerList  未查询到分享人记录");
            return null;
        }

        Map<String, String> shareNameMap = weworkUserMapper.queryWeworkUserNameMapByNums(user.getCorpId(), shareNums);
        List<RadarShareDetailResp> resps = Lists.newArrayList();
        int memberCount = 0;
        int viewCount = 0;
        int addCount = 0;

        for (String shareWeworkNum : shareNums) {
            List<MarketingRadarAccessLog> accessLogs = marketingRadarAccessLogMapper.queryShareListByShareMember(user.getCorpId(), reqDto.getRadarId(), reqDto.getShareStartTime(), reqDto.getShareEndTime(), shareWeworkNum);
            RadarShareDetailResp resp = new RadarShareDetailResp();

            // A null contact id counts as one distinct value, so several anonymous visits add 1 to
            // the share count, not one each.
            int shareCount = accessLogs.stream().map(MarketingRadarAccessLog::getContactId).collect(Collectors.toSet()).size();
            // The totals are sums of per-user values, so a contact who visited through two sharers
            // is counted once in each user's count.
            memberCount += shareCount;
            resp.setShareCount(shareCount);

            viewCount += accessLogs.size();
            resp.setViewCount(accessLogs.size());

            int newAddCount = accessLogs.stream().filter(a -> a.getFriendshipType() == 1).collect(Collectors.toSet()).size();
            addCount += newAddCount;
            resp.setAddCount(newAddCount);

            resp.setShareWeworkNum(shareWeworkNum);
            resp.setShareWeworkName(shareNameMap.get(shareWeworkNum));
            resps.add(resp);
        }
        respDto.setShareDetailResps(resps);
        respDto.setTotalShareMemberCount(memberCount);
        respDto.setTotalShareViewCount(viewCount);
        respDto.setTotalAddCount(addCount);
        return respDto;
    }

    /**
     * Creates a user-defined group after checking the name: not blank and at most 10 characters,
     * measured in UTF-16 units by String.length(). Failures throw IllegalArgumentException.
     */
    @Override
    public void groupAdd(RadarGroupBaseDto dto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getName()), "分组名称不能为空");
        Preconditions.checkArgument(dto.getName().length() <= 10, "分组名称不能超过10个字");

        insertRadarGroup(user, dto.getName());
    }

    /**
     * Refuses names already used by any group in the corp, then inserts the group with a generated
     * num and type 0. Type 0 keeps it editable and deletable, unlike type 1 system groups.
     */
    private void insertRadarGroup(CurrentUserInfo user, String groupName) {
        boolean repeatName = containGroupName(groupName, user.getCorpId(), null);
        Preconditions.checkArgument(!repeatName, "分组名称不能重复");

        MarketingRadarGroup radarGroup = new MarketingRadarGroup();
        radarGroup.setNum(idGen.getNum());
        radarGroup.setBizId(user.getBizId());
        radarGroup.setCorpId(user.getCorpId());
        radarGroup.setCreateby(user.getWeworkUserNum());
        radarGroup.setCreateTime(new Date());
        radarGroup.setUpdateTime(new Date());
        radarGroup.setIsDeleted(0);
        radarGroup.setGroupName(groupName);
        radarGroup.setType(0);

        marketingRadarGroupMapper.insert(radarGroup);
    }

    /**
     * Renames a group. The name checks and the uniqueness check, which excludes the group itself,
     * run before the group is loaded. A num that matches no group in the corp only logs and
     * returns without error. System groups (type 1) are refused.
     */
    @Override
    public void groupMod(RadarGroupBaseDto dto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getId()), "分组ID不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getName()), "分组名称不能为空");
        Preconditions.checkArgument(dto.getName().length() <= 10, "分组名称不能超过10个字");

        // 对于名字是否重复的校验
        boolean repeatName = containGroupName(dto.getName(), user.getCorpId(), dto.getId());
        Preconditions.checkArgument(!repeatName, "分组名称不能重复");

        MarketingRadarGroup radarGroup = marketingRadarGroupMapper.queryGroupByNum(dto.getId(), user.getCorpId());
        if (radarGroup == null) {
            log.info("groupMod： 查询的分组不存在， num: {}", dto.getId());
            return;
        }
        Preconditions.checkArgument(radarGroup.getType() != 1, "系统分组无法修改");

        radarGroup.setGroupName(dto.getName());
        radarGroup.setUpdateTime(new Date());
        radarGroup.setUpdateby(user.getWeworkUserNum());
        marketingRadarGroupMapper.updateByPrimaryKey(radarGroup);
    }

    /**
     * Loads every group of the corp, with no name filter, and compares names exactly and
     * case-sensitively. A match is ignored when its num equals groupId, so renaming group G1 to
     * its current name returns false, while a null groupId treats every match as a duplicate.
     */
    private boolean containGroupName(String groupName, String corpId, String groupId) {
        List<MarketingRadarGroup> groupList = marketingRadarGroupMapper.queryAllGroup(corpId, null);
        if (CollectionUtils.isEmpty(groupList)) {
            return false;
        }
        for (MarketingRadarGroup radarGroup : groupList) {
            if (radarGroup.getGroupName().equals(groupName)) {
                // 修改时排除分组自身
                if (groupId == null || !groupId.equals(radarGroup.getNum())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes an empty user group. A num that matches no group only logs and returns. A group
     * holding radars is refused, and so is a system group (type 1); both failures throw
     * IllegalArgumentException. The mapper receives the operator's num along with the group num
     * and corp.
     */
    @Override
    public void groupDel(RadarGroupBaseDto dto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getId()), "分组ID不能为空");

        MarketingRadarGroup radarGroup = marketingRadarGroupMapper.queryGroupByNum(dto.getId(), user.getCorpId());
        if (radarGroup == null) {
            log.info("groupMod： 查询的分组不存在， num: {}", dto.getId());
            return;
        }
        List<MarketingRadar> radars = marketingRadarMapper.queryCountByGroupNum(dto.getId(), user.getCorpId());
        if (CollectionUtils.isNotEmpty(radars)) {
            log.info("groupMod： 查询的分组下有数据，无法删除， num: {}", dto.getId());
            // This check runs only when radars is non-empty, so it always fails here and turns the
            // log case into an IllegalArgumentException.
            Preconditions.checkArgument(radars.size() == 0, "分组下有数据，无法删除");
        }
        Preconditions.checkArgument(radarGroup.getType() != 1, "系统分组无法删除");

        marketingRadarGroupMapper.delGroupByNum(dto.getId(), user.getWeworkUserNum(), user.getCorpId());
    }

    /**
     * Lists the corp's groups, optionally filtered by name, and returns null when there are none.
     * enableDel starts at 1 and drops to 0 when the group holds at least one radar or is a system
     * group, matching the conditions groupDel enforces. Radar counts come from one map query over
     * all listed group nums.
     */
    @Override
    public List<RadarGroupBaseDto> groupList(RadarGroupListReqDto reqDto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        List<MarketingRadarGroup> groupList = marketingRadarGroupMapper.queryAllGroup(user.getCorpId(), reqDto.getGroupName());
        if (CollectionUtils.isEmpty(groupList)) {
            return null;
        }

        List<String> groupNums = groupList.stream().map(MarketingRadarGroup::getNum).collect(Collectors.toList());
        Map<String, Integer> groupNumMaps = marketingRadarMapper.getCountByGroupNum(groupNums, user.getCorpId());
        log.info("groupList groupNumMaps: {}", groupNumMaps);


        List<RadarGroupBaseDto> list = Lists.newArrayList();
        for (MarketingRadarGroup dto : groupList) {
            RadarGroupBaseDto resp = new RadarGroupBaseDto();
            resp.setId(dto.getNum());
            resp.setType(dto.getType());
            resp.setName(dto.getGroupName());
            resp.setEnableDel(1);

            if (groupNumMaps != null) {
                Integer count = groupNumMaps.get(dto.getNum());
                if (count != null && count > 0) {
                    resp.setEnableDel(0);
                }
            }
            if (dto.getType() == 1) {
                resp.setEnableDel(0);
            }
            list.add(resp);
        }
        return list;
    }

    /**
     * Seeds a corp with its two system groups, the first name before the second. Both run the
     * duplicate-name check, so calling this again for the same corp fails on the first name with
     * IllegalArgumentException.
     */
    @Override
    public void initGroupNames(Long bizId, String corpId) {
        initRadarGroup(bizId, corpId, "全部分组", false);
        initRadarGroup(bizId, corpId, "默认分组", true);
    }

    /**
     * Inserts a system group (type 1) with no creator. Only the default group gets a generated
     * num; the other is stored with an empty num, and nothing here treats that value further.
     */
    private void initRadarGroup(Long bizId, String corpId, String groupName, boolean isDefault) {
        boolean repeatName = containGroupName(groupName, corpId, null);
        Preconditions.checkArgument(!repeatName, "分组名称不能重复");

        MarketingRadarGroup radarGroup = new MarketingRadarGroup();
        // 默认分组设置num为唯一值
        if (isDefault) {
            radarGroup.setNum(idGen.getNum());
        } else {
            radarGroup.setNum("");
        }

        radarGroup.setBizId(bizId);
        radarGroup.setCorpId(corpId);
        radarGroup.setCreateby("");
        radarGroup.setCreateTime(new Date());
        radarGroup.setUpdateTime(new Date());
        radarGroup.setIsDeleted(0);
        radarGroup.setGroupName(groupName);
        radarGroup.setType(1);

        marketingRadarGroupMapper.insert(radarGroup);
    }

    /**
     * Creates the contact-way QR record for a radar's share users. The state is "RD_" plus a
     * generated num, and the user nums are stored comma-joined in set iteration order, for example
     * {u1, u2} as "u1,u2". If no user ids resolve, it returns without saving anything, so the next
     * edit sees no QR row and tries again. A failing remote create is caught and its message
     * saved. The row is then inserted without a configId, which also makes edit retry the create.
     */
    private void createRadarWeworkUserQrcode(Long bizId, String corpId, String radarNum, Set<String> weworkUserNums) {
        MarketingRadarQrcode radarQrcode = new MarketingRadarQrcode();
        radarQrcode.setBizId(bizId);
        radarQrcode.setCorpId(corpId);
        radarQrcode.setType(2);
        radarQrcode.setState("RD_" + idGen.getNum());
        radarQrcode.setWeworkUserNums(Joiner.on(",").join(weworkUserNums));
        radarQrcode.setMarketingRadarNum(radarNum);

        List<String> weworkUserIds = weworkUserMapper.queryWeworkUserIdByNums(weworkUserNums);

        ContactWay contactWayConfig = new ContactWay();
        contactWayConfig.setType(2);
        contactWayConfig.setScene(2);
        contactWayConfig.setState(radarQrcode.getState());
        // The early return comes after the entity and config are built but before any write, so
        // nothing is persisted or sent remotely for users with no resolvable ids.
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return;
        }
        contactWayConfig.setUserIds(weworkUserIds);
        contactWayConfig.setIsTemp(false);
        try {
            ConfigIdResp configIdResp = contactWayClient.create(radarQrcode.getCorpId(), contactWayConfig);
            radarQrcode.setConfigId(configIdResp.getConfigId());
            radarQrcode.setQrcodeUrl(configIdResp.getQrCode());
        } catch (Exception e) {
            radarQrcode.setErrorMsg(e.getMessage());
        }
        radarQrcode.setCreateTime(new Date());
        marketingRadarQrcodeMapper.insertSelective(radarQrcode);
    }

    /**
     * Updates the remote contact way and the stored user list when the share users change. The
     * stored string is split and compared with the new set ignoring order but counting repeats, so
     * stored "u2,u1" against {u1, u2} counts as unchanged and nothing happens. With no resolvable
     * user ids or a blank configId it returns before any write.
     */
    private void updateRadarWeworkUserQrcode(MarketingRadarQrcode radarQrcode, Set<String> weworkUserNums) {
        List<String> originWeworkUserNums = Splitter.on(",").splitToList(radarQrcode.getWeworkUserNums());
        if (CollectionUtils.isEqualCollection(originWeworkUserNums, weworkUserNums)) {
            log.info("update radar weworkUser qrcode weworkUserNums not change");
            return;
        }
        // The new list is set in memory before the checks below; it is only persisted after a
        // successful remote update.
        radarQrcode.setWeworkUserNums(Joiner.on(",").join(weworkUserNums));
        List<String> weworkUserIds = weworkUserMapper.queryWeworkUserIdByNums(weworkUserNums);

        ContactWay contactWayConfig = new ContactWay();
        if (CollectionUtils.isEmpty(weworkUserIds) || StringUtils.isBlank(radarQrcode.getConfigId())) {
            log.warn("update radar qrcode weworkUserIds is null or configId is null");
            return;
        }

        contactWayConfig.setUserIds(weworkUserIds);
        contactWayConfig.setConfigId(radarQrcode.getConfigId());
        // On success the error message is cleared and the row updated selectively. On failure the
        // error is only logged and the row keeps the old user list, so the next edit compares
        // against it and retries the update.
        try {
            contactWayClient.update(radarQrcode.getCorpId(), contactWayConfig);
            radarQrcode.setErrorMsg("");
            marketingRadarQrcodeMapper.updateByPrimaryKeySelective(radarQrcode);
        } catch (Exception e) {
            log.error("update radar qrcode error", e);
        }
    }
}

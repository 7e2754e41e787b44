/*
 * Adapts ScrmRemindService calls onto RemindService. Member numbers become WeCom user ids via
 * WeworkUserMapper and are joined into one "|"-separated recipient string. Request DTOs are copied
 * into the remind module's DTO types. leadsAllocRemind first runs needNotify, which checks the
 * stored notify config for today's weekday, a time window and the audience (all, admin,
 * departments or listed members). needNotify also writes the member's user id and the config's
 * corpId onto the request. Only after that check passes does it send a news article whose link
 * goes through WeCom OAuth. Send failures are logged rather than rethrown.
 */
package com.syrizo.scrm.remind.service.impl;

import cn.mirevo.wework.sdk.entity.msg.Article;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.enums.WeworkNotifyTypeEnums;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmRemindService;
import com.syrizo.scrm.common.service.dto.LeadsAllocRemindReq;
import com.syrizo.scrm.common.service.dto.RemindMsgDto;
import com.syrizo.scrm.common.service.dto.req.ScrmAddRemindReqDto;
import com.syrizo.scrm.common.service.dto.req.ScrmModRemindReqDto;
import com.syrizo.scrm.common.service.dto.req.ScrmRemindDetailReqDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkNotify;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyWeekDetailMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.remind.dto.LeadsRemindDto;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.ModRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.remind.service.RemindService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ScrmRemindServiceImpl implements ScrmRemindService {

    @Autowired
    private RemindService remindService;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkNotifyMapper weworkNotifyMapper;

    @Autowired
    private WeworkNotifyWeekDetailMapper weworkNotifyWeekDetailMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private OrganizationMapper organizationMapper;

    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    /**
     * Falls back to the given image when the property is absent. It is used for allocation notices
     * and is swapped for releasePicUrl on unbind.
     */
    @Value("${leads.alloc.remind.picUrl:https://cdn.example/tool/bind-notice-bg.png}")
    private String allocPicUrl;
    @Value("${leads.release.remind.picUrl:https://cdn.example/tool/unbind-notice-bg.png}")
    private String releasePicUrl;

    /**
     * Base address that the OAuth callback path "/dkf/oauth.json" is appended to.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String root;

    /**
     * Landing page for leads notices, built from the same base as root plus the link path,
     * "/bindNotice" by default.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${leads.alloc.remind.link:/bindNotice}")
    private String url;

    @Override
    public void sendMsg(String corpId, List<String> weworkUserNums, String sendContent) {
        log.info("send remind msg corpId: {}, weworkUserNums: {}, sendContent: {}", corpId, weworkUserNums, sendContent);
        // Empty corpId, empty member list or empty text ends the call with no lookup and no send.
        if (StringUtils.isEmpty(corpId) || CollectionUtils.isEmpty(weworkUserNums)
                || StringUtils.isEmpty(sendContent)) {
            return;
        }
        List<String> weworkUserIds = weworkUserMapper.queryWeworkUserIdByNums(weworkUserNums);
        // Builds the multi-recipient form RemindService expects. For example, ids ["u1","u2"]
        // become "u1|u2".
        String target = Joiner.on("|").join(weworkUserIds);
        try {
            remindService.sendMsg(corpId, target, sendContent);
        } catch (Exception e) {
            log.error("send remind msg error: ", e);
        }
    }

    @Override
    public void sendMsg(String corpId, String target, String sendContent) {
        try {
            remindService.sendMsg(corpId, target ,sendContent);
        } catch (Exception e) {
            log.error("sendMsg: corpId:{}, target:{}, error:{} ", corpId, target, e);
        }
    }

    @Override
    public void sendNewMsg(String corpId, List<String> weworkUserNums, List<RemindMsgDto> msgDtos) {
        log.info("send remind new msg corpId: {}, weworkUserNums: {}, sendContent: {}", corpId, weworkUserNums, msgDtos);
        if (StringUtils.isEmpty(corpId) || CollectionUtils.isEmpty(weworkUserNums)
                || CollectionUtils.isEmpty(msgDtos)) {
            return;
        }
        List<String> weworkUserIds = weworkUserMapper.queryWeworkUserIdByNums(weworkUserNums);
        String target = Joiner.on("|").join(weworkUserIds);
        // Keeps article order identical to msgDtos, one Article per DTO, with URL, description,
        // picture and title copied field by field.
        List<Article> articles = Lists.newArrayListWithCapacity(msgDtos.size());
        for (RemindMsgDto msgDto : msgDtos) {
            Article article = new Article();
            article.setUrl(msgDto.getUrl());
            article.setDescription(msgDto.getDescription());
            article.setPicUrl(msgDto.getPicUrl());
            article.setTitle(msgDto.getTitle());
            articles.add(article);
        }
        try {
            remindService.sendNewMsg(corpId, target, articles);
        } catch (Exception e) {
            log.error("send remind new msg error: ", e);
        }
    }

    @Override
    public void addRemind(ScrmAddRemindReqDto reqDto) {
        try {
            AddRemindReqDto addRemindReqDto = new AddRemindReqDto();
            // copyProperties copies properties with matching names. The detail list is then
            // rebuilt element by element and set afterwards, so the target holds
            // RemindDetailReqDto objects whatever copyProperties did with that property.
            BeanUtils.copyProperties(reqDto, addRemindReqDto);
            List<RemindDetailReqDto> targetList = Lists.newArrayList();
            // A null detail list makes this loop throw. The catch below logs it, and addRemind is
            // then never called.
            for (ScrmRemindDetailReqDto dto : reqDto.getRemindDetailReqDtos()) {
                RemindDetailReqDto targetDto = new RemindDetailReqDto();
                BeanUtils.copyProperties(dto, targetDto);
                targetList.add(targetDto);
            }
            addRemindReqDto.setRemindDetailReqDtos(targetList);
            remindService.addRemind(addRemindReqDto);
        } catch (Exception e) {
            log.error("addRemind: reqDto:{}, error:{} ", reqDto, e);
        }
    }

    @Override
    public void modRemind(ScrmModRemindReqDto reqDto) {
        try {
            ModRemindReqDto modRemindReqDto = new ModRemindReqDto();
            BeanUtils.copyProperties(reqDto, modRemindReqDto);
            List<RemindDetailReqDto> targetList = Lists.newArrayList();
            for (ScrmRemindDetailReqDto dto : reqDto.getRemindDetailReqDtos()) {
                RemindDetailReqDto targetDto = new RemindDetailReqDto();
                BeanUtils.copyProperties(dto, targetDto);
                targetList.add(targetDto);
            }
            modRemindReqDto.setRemindDetailReqDtos(targetList);
            remindService.modRemind(modRemindReqDto);
        } catch (Exception e) {
            log.error("modRemind: reqDto:{}, error:{} ", reqDto, e);
        }
    }

    @Override
    public void leadsAllocRemind(LeadsAllocRemindReq req) {
        log.info("leads alloc remind req: {}", req);
        if (null == req) {
            return;
        }
        // needNotify runs after validate and is not inside the try. Exceptions from either reach
        // the caller, while send failures below are only logged.
        req.validate();
        // 通知配置检测
        if (this.needNotify(req)) {
            // 构造通知消息
            LeadsRemindDto leadsRemindDto = new LeadsRemindDto();
            leadsRemindDto.setNotifyType(req.getNotifyType());
            leadsRemindDto.setLeadsCount(req.getLeadsCount());
            String content = leadsRemindDto.buildRemindMsg();
            // Must come after needNotify, which sets corpId from the notify config. Before that
            // call, req.getCorpId() would still hold the caller's value.
            String pageUrl = this.url + "?notifyType="+req.getNotifyType()+"&weworkUserNum="+req.getWeworkUserNum()+"&batchNo="+req.getBatchNo()+"&corpId="+req.getCorpId();
            // 加上oauth鉴权
            pageUrl = wrapCrmLeadsRemindUrl(this.root, req.getCorpId(), pageUrl);
            String picUrl = allocPicUrl;
            String title = "线索分配通知";
            // The unbind notify type swaps in the release picture and title. Every other type
            // keeps the allocation defaults.
            if (leadsRemindDto.getNotifyType() == WeworkNotifyTypeEnums.LEADS_UNBIND_NOTIFY.getValue()) {
                picUrl = releasePicUrl;
                title = "线索解绑通知";
            }
            // 构造图文消息
            Article article = remindService.setArticleNews(title, content, pageUrl, picUrl);
            // 发送通知
            log.info("weworkUserId: {}, article: {}", req.getWeworkUserId(), article);
            try {
                // Sends to the single user id that needNotify resolved and stored on the request.
                remindService.sendNewMsg(req.getCorpId(), req.getWeworkUserId(), Lists.newArrayList(article));
            } catch (Exception e) {
                log.error("leads alloc remind send error: ", e);
            }
        } else {
            log.info("not match config");
        }
    }

    private String wrapCrmLeadsRemindUrl(String root, String corpId, String redirectUri) {
        log.info("corpId:{}, redirectUri:{}", corpId, redirectUri);
        String uri = root + "/dkf/oauth.json";
        String state = redirectUri;
        try {
            uri = URLEncoder.encode(uri, "UTF-8");
            state = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("url encode failed: {}", uri, e);
        }
        return "https://open.weixin.qq.com/connect/oauth2/authorize?appid="+corpId+"&redirect_uri="+uri
                +"&response_type=code&scope=snsapi_base&state="+state+"#wechat_redirect";
    }

    /**
     * 通知配置检测
     *
     * @param req
     * @return
     */
    private boolean needNotify(LeadsAllocRemindReq req) {
        int todayOfWeek = DateUtil.getTodayOfWeek();
        String weworkUserNum = req.getWeworkUserNum();
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        // Stores the looked-up id on the request before the empty check, so the request carries it
        // even when this method returns false.
        req.setWeworkUserId(weworkUserId);
        if (StringUtils.isEmpty(weworkUserNum) || StringUtils.isEmpty(weworkUserId)) {
            log.info("send weworkUser is empty");
            return false;
        }
        // 根据业务id + 通知类型 + 星期几查询提醒配置
        List<WeworkNotify> weworkNotifyList = weworkNotifyMapper.getByWhichWeekday(
                req.getBizId(), req.getNotifyType(), Lists.newArrayList(todayOfWeek));
        if (CollectionUtils.isEmpty(weworkNotifyList)) {
            log.info("notify config is empty");
            return false;
        }
        // 取第一条通知配置
        WeworkNotify weworkNotify = weworkNotifyList.get(0);
        req.setCorpId(weworkNotify.getCorpId());
        log.info("wework notify: {}", JacksonUtil.obj2Str(weworkNotify));
        // 判断是否在提醒的时间范围内(通知时间为逗号分隔字符串)
        String times = weworkNotify.getNotifyTime();
        if (StringUtils.isBlank(times)) {
            log.info("notify times is empty ");
            return false;
        }
        List<String> timeList = Splitter.on(",").splitToList(times);
        // The time setting must split into exactly two entries, start and end, such as
        // "09:00,18:00". One or three entries disable notifying.
        if (CollectionUtils.isEmpty(timeList) || timeList.size() != 2) {
            log.info("notify config times not valid");
            return false;
        }
        Date curTime = new Date();
        Date startTime = DateUtil.stringTimeToDate(timeList.get(0), curTime);
        Date endTime = DateUtil.stringTimeToDate(timeList.get(1), curTime);
        // Both bounds are inclusive: a current time equal to the start or end still passes.
        if (curTime.before(startTime) || curTime.after(endTime)) {
            log.info("curTime not match notify config times: {}", times);
            return false;
        }
        // 判断是否通知全部人(all)
        String userIds = weworkNotify.getUserIds();
        // "all" notifies any resolved member without further checks.
        if (StringUtils.isNotBlank(weworkNotify.getUserIds()) && "all".equals(userIds)) {
            return true;
        }
        // 判断是否仅通知管理员(-1)
        if (StringUtils.isNotBlank(userIds) && "-1".equals(userIds)) {
          List<WeworkUserInfo> adminUsers = userMapper.getUserInfo(req.getBizId(),
                  YnEnum.YES.getValue(), Lists.newArrayList(weworkUserNum));
            if (CollectionUtils.isEmpty(adminUsers)) {
                log.info("user not match");
                return false;
            }
            return true;
        }
        // 判断是否通知部门成员
        if (StringUtils.isNotBlank(weworkNotify.getDepIds())) {
            // Department entries are organization numbers. They are mapped to node ids, then to
            // WeCom department ids, and compared with the member's own departments.
            List<String> orgNums = Splitter.on(",").splitToList(weworkNotify.getDepIds());
            Map<String, Long> idByNums = nodeService.getIdByNums(req.getBizId(), orgNums);
            Set<Long> nodeIds = Sets.newHashSet(idByNums.values());
            Set<Integer> deptIds = organizationMapper.queryDepartmentIds(nodeIds);
            List<WeworkDepartmentUser> weworkDepartmentUsers = weworkDepartmentUserMapper
                    .selectExistDepartmentUser(weworkNotify.getCorpId(), weworkUserId);
            // A member without departments skips the department match and falls through to the
            // custom member list below.
            if (CollectionUtils.isEmpty(weworkDepartmentUsers)) {
                log.info("weworkUserNum dept is empty: {}", weworkUserNum);
            } else {
                Set<Integer> userDeptIds = weworkDepartmentUsers.stream().map(WeworkDepartmentUser::getDepartmentId)
                        .collect(Collectors.toSet());
                // One shared department is enough to notify.
                if (CollectionUtils.containsAny(deptIds, userDeptIds)) {
                    return true;
                }
            }
        }
        // 判断是否通知自定义人
        if (StringUtils.isNotBlank(weworkNotify.getUserIds())) {
            // Entries are compared with the member number exactly. Splitter does not trim, so "a,
            // b" yields " b", which never matches "b".
            List<String> weworkUserNums = Splitter.on(",").splitToList(weworkNotify.getUserIds());
            if (weworkUserNums.contains(weworkUserNum)) {
                log.info("weworkUserNum match: {}", weworkUserNum);
                return true;
            }
        }
        // No audience rule matched, so the member is not notified.
        return false;
    }
}

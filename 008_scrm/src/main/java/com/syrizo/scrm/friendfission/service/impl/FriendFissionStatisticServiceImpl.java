/*
 * Computes statistics for one friend-fission marketing plan and exports two of them as Excel
 * sheets. Each query method takes the corp from the logged-in user, validates the request, and
 * pulls counts from several mappers keyed by corp and plan number and usually a time window. It
 * then joins those results in memory by channel id, wework user number or contact id into DTOs or
 * string-keyed maps. Every rate is an integer in ten-thousandths, so 2500 means 25%. When a
 * request carries a page object, the list methods write the total and current-page counts back
 * into it, and the export methods reuse the channel and contact queries before streaming a
 * workbook to the HTTP response.
 */
package com.syrizo.scrm.friendfission.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.dto.BasicStatisticDto;
import com.syrizo.scrm.dal.marketing.dto.ChannelAnalyzeDto;
import com.syrizo.scrm.dal.marketing.dto.ContactAnalyzeDto;
import com.syrizo.scrm.dal.marketing.dto.ContactHelpDetailDto;
import com.syrizo.scrm.dal.marketing.dto.DayContactCountDto;
import com.syrizo.scrm.dal.marketing.dto.FriendFissionFunnel;
import com.syrizo.scrm.dal.marketing.dto.HierarchicalDataDto;
import com.syrizo.scrm.dal.marketing.dto.MemberAnalyzeDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingRewardStage;
import com.syrizo.scrm.dal.marketing.mapper.MarketingAddFriendLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingJoinMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.WeworkContactRelationDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.friendfission.dto.ContactAnalyzeReq;
import com.syrizo.scrm.friendfission.dto.ContactHelpDetailReq;
import com.syrizo.scrm.friendfission.dto.ContactHelpDetailResp;
import com.syrizo.scrm.friendfission.dto.PlanRewardStage;
import com.syrizo.scrm.friendfission.dto.PlanStatisticsReq;
import com.syrizo.scrm.friendfission.dto.ReachCountRate;
import com.syrizo.scrm.friendfission.dto.resp.PlanBasicDataRespDto;
import com.syrizo.scrm.friendfission.dto.resp.StatisticsBasicInfoRespDto;
import com.syrizo.scrm.friendfission.service.FriendFissionStatisticService;
import com.syrizo.scrm.friendfission.utils.Object2MapUtils;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are injected mappers or services and two constant header
 * arrays, so every per-request value travels through parameters and the page object inside the
 * request.
 */
@Service
public class FriendFissionStatisticServiceImpl implements FriendFissionStatisticService {

    private static final Logger log = LoggerFactory.getLogger(FriendFissionStatisticServiceImpl.class);

    @Autowired
    private MarketingJoinMapper marketingJoinMapper;

    @Autowired
    private MarketingRewardMapper marketingRewardMapper;
    @Autowired
    private MarketingAddFriendLogMapper marketingAddFriendLogMapper;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private MarketingRewardStageMapper marketingRewardStageMapper;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private MarketingChannelMapper marketingChannelMapper;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private ContactService contactService;
    /**
     * Resolves relations by pairs of wework user number and contact id; the remark and the zombie
     * and deleted flags used for display and friend status come from here.
     */
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;


    /**
     * Channel sheet column titles. Their order is the cell order written by
     * exportChannelAnalyzeInfo: name, three counts, three rates, then three stage reach cells at
     * indexes 7 to 9. A title added here without a matching cell there would shift every later
     * label.
     */
    private final static String[] CHANNEL_ANALYZE_HEADER = {"渠道名称", "参与客户数", "净增客户数", "有效分享人数",
                                                            "裂变率", "留存率", "分享率",
                                                            "一阶达成人数/达成率", "二阶达成人数/达成率", "三阶达成人数/达成率"};
    /**
     * Contact sheet column titles, in the cell order exportContactAnalyzeInfo writes: name, level,
     * two share counts, reached stage, friend flag, channel, then three prize codes at indexes 7
     * to 9.
     */
    private final static String[] CONTACT_ANALYZE_HEADER = {"客户昵称", "客户层级", "有效助力人数", "历史最高助力人数",
            "达成阶梯等级", "是否好友", "渠道来源", "一阶奖品", "二阶奖品", "三阶奖品"};

    @Override
    public StatisticsBasicInfoRespDto statisticBasicInfo(PlanStatisticsReq params) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("statisticBasicInfo, params:{}, operatorId:{}", params, currentUserInfo.getId());
        // A blank plan id throws IllegalArgumentException before any query runs. The corp id
        // always comes from the session, never from the request.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "活动唯一标识不能为空");
        Date todayStartTime = DateUtil.getTodayStartTime();
        // One filter object is reused for four counts, so each step resets what the previous step
        // set. The order matters: isNewCustomer, once set for the net-increase counts, is never
        // cleared, and startTime is cleared only by the cumulative net-increase step.
        BasicStatisticDto basicStatisticDto = new BasicStatisticDto();
        basicStatisticDto.setCorpId(currentUserInfo.getCorpId());
        basicStatisticDto.setPlanNum(params.getId());
        //累计参与客户数
        basicStatisticDto.setContainDel(1);
        // Cumulative count over all time, with containDel set to 1 and no start time.
        int totalCount = marketingJoinMapper.getCountByParams(basicStatisticDto);
        //今日参与客户数
        basicStatisticDto.setContainDel(1);
        basicStatisticDto.setStartTime(todayStartTime);
        // Same filter, now limited to rows from today's midnight onward.
        int todayTotalCount = marketingJoinMapper.getCountByParams(basicStatisticDto);
        //累计净增客户数
        basicStatisticDto.setContainDel(0);
        basicStatisticDto.setStartTime(null);
        // startTime goes back to null so the cumulative net increase is not limited to today; the
        // next step sets it again for today's figure.
        basicStatisticDto.setIsNewCustomer(NumberUtils.INTEGER_ONE);
        int incrementCount = marketingJoinMapper.getCountByParams(basicStatisticDto);
        //今日净增客户数
        basicStatisticDto.setContainDel(0);
        basicStatisticDto.setStartTime(todayStartTime);
        int todayIncrementCount = marketingJoinMapper.getCountByParams(basicStatisticDto);
        //一直在活动中的一阶客户数
        int levelOneCount = marketingJoinMapper.getLevelOneCount(currentUserInfo.getCorpId(),params.getId());
        //已流失客户数
        int delCount = marketingJoinMapper.getDelWeworkUserCount(currentUserInfo.getCorpId(),params.getId());
        //裂变率
        int spreadRate = 0;
        //留存率
        int reserveRate = 0;
        // The guard avoids dividing by zero and leaves both rates at 0 for an empty plan. With 200
        // joined, 150 first-level and 20 lost, spread is 50*10000/200 = 2500 and retention is
        // 180*10000/200 = 9000. Integer division truncates any remainder.
        if (totalCount > 0) {
            spreadRate = (totalCount - levelOneCount)*10000/totalCount;
            reserveRate = (totalCount-delCount)*10000/totalCount;
        }
        StatisticsBasicInfoRespDto statisticsBasicInfoRespDto = new StatisticsBasicInfoRespDto();
        statisticsBasicInfoRespDto.setTotalCount(totalCount);
        statisticsBasicInfoRespDto.setTodayCount(todayTotalCount);
        statisticsBasicInfoRespDto.setIncrementCount(incrementCount);
        statisticsBasicInfoRespDto.setTodayIncrementCount(todayIncrementCount);
        statisticsBasicInfoRespDto.setSpreadRate(spreadRate);
        statisticsBasicInfoRespDto.setReserveRate(reserveRate);
        return statisticsBasicInfoRespDto;
    }

    @Override
    public PlanBasicDataRespDto planBasicData(PlanStatisticsReq params) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("planBasicData,params:{}, operatorId:{}", params, currentUserInfo.getId());
        // Validation happens after the log line, so an invalid request is still logged with its
        // operator.
        params.validate();
        String planNum = params.getId();
        // The plan is looked up by number because the stage mapper needs its numeric id; an
        // unknown number fails the precondition.
        MarketingPlan marketingPlan = marketingPlanMapper.selectByNum(planNum);
        Preconditions.checkArgument(Objects.nonNull(marketingPlan), "活动id不合法");
        //参与客户，邀请

        BasicStatisticDto basicStatisticDto = new BasicStatisticDto();
        basicStatisticDto.setCorpId(currentUserInfo.getCorpId());
        basicStatisticDto.setPlanNum(planNum);
        basicStatisticDto.setStartTime(params.getStartTime());
        basicStatisticDto.setEndTime(params.getEndTime());

        // The plan's current stages do two jobs: they supply the stage filter for the reach query
        // and they set the order and size of the returned stage list.
        List<MarketingRewardStage> stages = marketingRewardStageMapper.selectPlanCurrentStagesByPlanId(marketingPlan.getId());
        Set<Integer> stageNums = stages.stream().map(rewardStage -> rewardStage.getStage()).collect(Collectors.toSet());
        Set<String> totalContactIds = marketingJoinMapper.getJoinContactIds(basicStatisticDto);
        // stageNums is set only after the joined contact ids are fetched, so that query runs
        // without the stage filter, and the reach-count query then uses it.
        basicStatisticDto.setStageNums(stageNums);
        // Map from stage number to how many contacts reached that stage inside the request window.
        Map<Integer,Integer> stageNum2ReachCountMap = marketingRewardMapper.getStageNumAndReachCount(basicStatisticDto);
        int totalCount = 0;
        // contactIds is set only when at least one contact joined. For an empty plan the share
        // query gets no id filter and totalCount stays 0.
        if (CollectionUtils.isNotEmpty(totalContactIds)) {
            totalCount = totalContactIds.size();
            basicStatisticDto.setContactIds(totalContactIds);
        }
        //有效分享
        int validShareCount = marketingAddFriendLogMapper.getValidShareCount(basicStatisticDto);
        // Share rate in ten-thousandths: 30 valid sharers out of 120 joined contacts gives
        // 30*10000/120 = 2500.
        int shareRate = totalCount == 0 ? 0 : validShareCount * 10000 / totalCount;

        PlanBasicDataRespDto planBasicDataRespDto = new PlanBasicDataRespDto();
        planBasicDataRespDto.setId(planNum);
        planBasicDataRespDto.setPlanName(marketingPlan.getName());
        planBasicDataRespDto.setShareRate(shareRate);

        List<PlanRewardStage> rewardStages = Lists.newArrayList();
        planBasicDataRespDto.setStageList(rewardStages);
        // Builds one entry per current stage, carrying its required invite count and its reach
        // count.
        for (MarketingRewardStage rewardStage:stages) {
            PlanRewardStage planRewardStage = new PlanRewardStage();
            rewardStages.add(planRewardStage);
            planRewardStage.setStageNum(rewardStage.getStage());
            planRewardStage.setHelpCount(rewardStage.getInviteCount());
            int reachCount = 0;
            // A null or empty reach map gives 0 for every stage, and a stage missing from a
            // non-empty map also gets 0.
            if (MapUtils.isNotEmpty(stageNum2ReachCountMap)) {
                reachCount = Objects.isNull(stageNum2ReachCountMap.get(rewardStage.getStage())) ? 0 : stageNum2ReachCountMap.get(rewardStage.getStage());
            }
            planRewardStage.setReachCount(reachCount);
        }
        return planBasicDataRespDto;
    }

    @Override
    public List<Map<String, Object>> queryCustomerHierarchicalDto(PlanStatisticsReq req) {
        log.info("queryCustomerHierarchicalDto with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // An unknown plan number returns an empty list rather than throwing.
        List<MarketingPlan> marketingPlans = marketingPlanMapper.queryByNums(Lists.newArrayList(req.getId()));
        if (CollectionUtils.isEmpty(marketingPlans)) {
            return Lists.newArrayList();
        }
        MarketingPlan plan = marketingPlans.get(0);
        // The full row count comes first. If it is zero the method returns early and any page
        // object is left unchanged.
        int allCount = marketingJoinMapper.countHierarchicalData(currentUserInfo.getCorpId(), req.getId(), req.getStartTime(), req.getEndTime());
        if (allCount == 0) {
            return Lists.newArrayList();
        }
        //获取各层级的数量及比例
        List<HierarchicalDataDto> eachLevelCountList = marketingJoinMapper
                .queryHierarchicalData(currentUserInfo.getCorpId(), req.getId(), req.getStartTime(), req.getEndTime(), req.getPageDto());
        // The page object is output here: the total level count and the size of the current page.
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(allCount);
            req.getPageDto().setCurPageCount(eachLevelCountList.size());
        }
        //获取每个层级的各阶段达成人数
        Map<Integer, Map<Integer, Integer>> level2Stage2Count = marketingRewardMapper.queryLevelStageCount(currentUserInfo.getCorpId(), req.getId(), req.getStartTime(), req.getEndTime());
        // Loads every fission stage of the plan (null third argument) only to find the highest
        // stage number. It is 0 when the plan has none, and then the stage loop below adds no
        // keys.
        List<MarketingRewardStage> rewardStages = marketingRewardStageMapper.queryFissionStages(currentUserInfo.getCorpId(), plan.getId(), null);
        Optional<Integer> stageOptional = rewardStages.stream().map(rewardStage -> rewardStage.getStage()).max(Integer::compareTo);
        int maxStage = stageOptional.isPresent() ? stageOptional.get() : 0;
        List<Map<String, Object>> result = Lists.newArrayList();
        for (HierarchicalDataDto dto : eachLevelCountList) {

            // Each level row becomes a field map so that stage entries can be added under computed
            // keys.
            Map<String, Object> item = Object2MapUtils.object2Map(dto);

            Map<Integer, Integer> stage2Count = level2Stage2Count.getOrDefault(dto.getLevel(), Maps.newHashMap());
            //封装阶段数据
            for (int i = maxStage; i >= 1; i--) {
                int count = stage2Count.getOrDefault(i, 0);
                ReachCountRate rate = new ReachCountRate();
                rate.setReachCount(count);
                rate.setReachRate(dto.getCount() == 0 ? 0 : count * 10000 / dto.getCount());
                item.put("stage" + i, rate);
            }
            result.add(item);
        }
        return result;
    }

    @Override
    public List<DayContactCountDto> queryCustomerIncrementTrend(PlanStatisticsReq req) {
        log.info("queryCustomerIncrementTrend with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        List<MarketingPlan> marketingPlans = marketingPlanMapper.queryByNums(Lists.newArrayList(req.getId()));
        if (CollectionUtils.isEmpty(marketingPlans)) {
            return Lists.newArrayList();
        }
        MarketingPlan plan = marketingPlans.get(0);
        // With no start time the range becomes plan creation until now. Both values are written
        // into the request object, and the queries and truncation below read them from there.
        if (Objects.isNull(req.getStartTime())) {
            req.setStartTime(plan.getCreateTime());
            req.setEndTime(new Date());
        }
        // Passes null where other calls pass the page object.
        List<DayContactCountDto> list = marketingJoinMapper.queryDayContactCount(currentUserInfo.getCorpId(), req.getId(), req.getStartTime(), req.getEndTime(), null);
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(list.size());
            // The total for the page object comes from a separate count query over the same range.
            int count = marketingJoinMapper.countDayContactCount(currentUserInfo.getCorpId(), req.getId(), req.getStartTime(), req.getEndTime());
            req.getPageDto().setCount(count);
        }
        // Collectors.toMap throws IllegalStateException if the mapper returns the same date twice.
        Map<Date, Integer> date2Count = list.stream().collect(Collectors.toMap(dto -> dto.getDate(), dto -> dto.getContactCount()));

        // Both ends are cut back to the start of their day, the boundaries the mapper returns its
        // day keys on, so each loop date finds its day's count in date2Count.
        Date startTime = DateUtils.truncate(req.getStartTime(), Calendar.DATE);
        Date endTime = DateUtils.truncate(req.getEndTime(), Calendar.DATE);
        List<DayContactCountDto> result = Lists.newArrayList();

        // The loop includes the end day and steps one calendar day at a time; DateUtils.addDays
        // returns a new Date each step. Days with no row get 0, so a start at 15:00 and an end at
        // 09:00 two days later give three entries.
        for (Date i = startTime; i.getTime() <= endTime.getTime(); i = DateUtils.addDays(i, 1)) {
            Integer count = date2Count.getOrDefault(i, 0);
            result.add(new DayContactCountDto(i, count));
        }
        return result;
    }

    @Override
    public FriendFissionFunnel queryFunnel(PlanStatisticsReq req) {
        log.info("queryFunnel with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // No plan lookup happens here. The plan number goes straight into both funnel counts for
        // the same corp and time window.
        Integer totalCount = marketingJoinMapper.queryFunnelTotalCount(currentUserInfo.getCorpId(), req.getId(),
                req.getStartTime(), req.getEndTime());
        Integer incrementCount = marketingJoinMapper.queryFunnelIncrementCount(currentUserInfo.getCorpId(), req.getId(),
                req.getStartTime(), req.getEndTime());
        return new FriendFissionFunnel(req.getId(),totalCount, incrementCount);
    }


    @Override
    public List<Map<String, Object>> channelAnalyzeInfo(PlanStatisticsReq req) {
        log.info("channelAnalyzeInfo with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        List<MarketingPlan> marketingPlans = marketingPlanMapper.queryByNums(Lists.newArrayList(req.getId()));
        if (CollectionUtils.isEmpty(marketingPlans)) {
            return Lists.newArrayList();
        }
        MarketingPlan plan = marketingPlans.get(0);
        // Loads the plan's channels, paged by the request's page object. This list, not the
        // analysis rows, decides which rows come back and in what order.
        List<Channel> channels = marketingChannelMapper.queryChannelsOfPlan(currentUserInfo.getCorpId(), plan.getId(), req.getPageDto());
        //获取每个渠道的参与人，有效分享人数
        List<ChannelAnalyzeDto> list = marketingJoinMapper
                .queryChannelAnalyzeInfo(currentUserInfo.getCorpId(), req.getId(),
                        req.getStartTime(), req.getEndTime(), req.getPageDto());
        // The channel ids of this page scope the first-level count query.
        Set<Long> channelIds = channels.stream().map(channel -> channel.getId()).collect(Collectors.toSet());
        //获取每个渠道来源客户的一阶客户数
        Map<Long, Integer> channelId2Level1Count = marketingJoinMapper.queryChannelLevel1Count(currentUserInfo.getCorpId(), req.getId(),
                req.getStartTime(), req.getEndTime(), channelIds);
        // An empty channel page returns an empty list before the page counts are filled in.
        if (CollectionUtils.isEmpty(channels)) {
            return Lists.newArrayList();
        }
        if (req.getPageDto() != null) {
            // The total is the number of channels attached to the plan. The current-page count is
            // the number of analysis rows.
            req.getPageDto().setCount(marketingChannelMapper.countPlanChannels(currentUserInfo.getCorpId(), plan.getId()));
            req.getPageDto().setCurPageCount(list.size());
        }

        //封装为map，key=channelId, value dto
        Map<Long, ChannelAnalyzeDto> channelId2Dto = list.stream().
                collect(Collectors.toMap(dto -> dto.getChannelId(), dto -> dto));
        //渠道信息
        Map<Long, String> channelId2Name = channels.stream().filter(channel -> !Objects.isNull(channel.getName()))
                .collect(Collectors.toMap(channel -> channel.getId(), channel -> channel.getName()));
        //渠道来源净增
        Map<Long, Integer> channelId2IncrementCount = marketingJoinMapper.queryChannelIncrementCount(currentUserInfo.getCorpId(),
                req.getId(), req.getStartTime(), req.getEndTime());
        //渠道来源流失
        Map<Long, Integer> channelId2DelCount = marketingJoinMapper.queryChannelDelCount(currentUserInfo.getCorpId(),
                req.getId(), req.getStartTime(), req.getEndTime());
        //渠道来源各阶达成数量
        Map<Long, Map<Integer, Integer>> channel2Stage2Count = marketingRewardMapper.queryChannelStageCount(currentUserInfo.getCorpId(), req.getId(),
                req.getStartTime(), req.getEndTime());
        List<MarketingRewardStage> rewardStages = marketingRewardStageMapper.queryFissionStages(currentUserInfo.getCorpId(), plan.getId(), null);
        Optional<Integer> stageOptional = rewardStages.stream().map(rewardStage -> rewardStage.getStage()).max(Integer::compareTo);
        int maxStage = stageOptional.isPresent() ? stageOptional.get() : 0;
        List<Map<String, Object>> result = Lists.newArrayList();
        for (Channel channel : channels) {
            // A channel with no analysis row gets a DTO built from its id alone, so it still
            // yields a result row.
            ChannelAnalyzeDto dto = channelId2Dto.getOrDefault(channel.getId(), new ChannelAnalyzeDto(channel.getId()));
            //该渠道的一阶客户数
            Integer level1Count = channelId2Level1Count.getOrDefault(channel.getId(), 0);
            Map<Integer, Integer> stage2Count = channel2Stage2Count.getOrDefault(dto.getChannelId(), Maps.newHashMap());
            Map<String, Object> mapItem = Object2MapUtils.object2Map(dto);
            mapItem.put("channelName", channelId2Name.getOrDefault(dto.getChannelId(), "企业微信"));
            mapItem.put("incrementCount", channelId2IncrementCount.getOrDefault(dto.getChannelId(), 0));
            // Spread is the share of a channel's contacts that are not first-level: 80 contacts
            // with 60 first-level gives 20*10000/80 = 2500. Retention instead subtracts the
            // channel's lost count. Both are 0 when the channel has no contacts.
            mapItem.put("spreadRate", dto.getContactCount() == 0 ? 0 : ((dto.getContactCount() - level1Count) * 10000) / dto.getContactCount());
            mapItem.put("reserveRate", dto.getContactCount() == 0 ? 0 :
                    (dto.getContactCount() - channelId2DelCount.getOrDefault(dto.getChannelId(), 0)) * 10000 / dto.getContactCount());
            // Share rate is the channel's valid sharers over its contacts, in ten-thousandths.
            mapItem.put("shareRate", dto.getContactCount() == 0 ? 0 : dto.getEffectShareCount() * 10000 / dto.getContactCount());
            //封装阶段数据
            for (int i = maxStage; i >= 1; i--) {
                int count = stage2Count.getOrDefault(i, 0);
                ReachCountRate rate = new ReachCountRate();
                rate.setReachCount(count);
                rate.setReachRate(dto.getContactCount() == 0 ? 0 : count * 10000 / dto.getContactCount());
                mapItem.put("stage" + i, rate);
            }
            result.add(mapItem);
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> memberAnalyzeInfo(PlanStatisticsReq req) {
        log.info("channelAnalyzeInfo with req={}", req);
        req.validate();
        List<MarketingPlan> marketingPlans = marketingPlanMapper.queryByNums(Lists.newArrayList(req.getId()));
        if (CollectionUtils.isEmpty(marketingPlans)) {
            return Lists.newArrayList();
        }
        MarketingPlan plan = marketingPlans.get(0);
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        //获取各份企微账号的参与人，有效分享人数，净增人数
        List<MemberAnalyzeDto> list = marketingJoinMapper
                .queryMemberAnalyzeInfo(currentUserInfo.getCorpId(), req.getId(),
                        req.getStartTime(), req.getEndTime(), req.getPageDto());
        // The wework numbers on this page scope both the count query below and the name and avatar
        // lookup.
        Set<String> weworkUserNums = list.stream().map(dto -> dto.getWeworkUserNum())
                .collect(Collectors.toSet());
        //每个企微号来源客户的二阶客户数
        Map<String, Integer> weworkUserNum2Level2Count = marketingJoinMapper
                .queryWeworkUserNumLevel2Count(currentUserInfo.getCorpId(), req.getId(),
                        req.getStartTime(), req.getEndTime(), weworkUserNums);
        // An empty page returns before the page counts are filled in and before the account
        // lookup.
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(marketingJoinMapper.countMemberAnalyzeInfo(currentUserInfo.getCorpId(), req.getId(), req.getStartTime(), req.getEndTime()));
            req.getPageDto().setCurPageCount(list.size());
        }
        //企微号信息
        List<WeworkUserDto> weworkUserDtos = weworkUserService.queryWeworkUserInfoByNums(Lists.newArrayList(weworkUserNums));
        // Keyed by wework number; a duplicate number in the service result makes toMap throw
        // IllegalStateException.
        Map<String, WeworkUserDto> weworkUser2Dto = weworkUserDtos.stream()
                .collect(Collectors.toMap(dto -> dto.getWeworkNum(), dto -> dto));
        //每个企微号来源的净增数量
        Map<String, Integer> weworkUserNum2IncrementCount = marketingJoinMapper
                .queryWeworkUserContactIncrementCount(currentUserInfo.getCorpId(),
                        req.getId(), req.getStartTime(), req.getEndTime());
        //每个企微号来源的各阶达成数量
        Map<String, Map<Integer, Integer>> weworkUser2Stage2Count =
                marketingRewardMapper.queryWeworkUserStageCount(currentUserInfo.getCorpId(), req.getId(),
                        req.getStartTime(), req.getEndTime());
        List<MarketingRewardStage> rewardStages = marketingRewardStageMapper.queryFissionStages(currentUserInfo.getCorpId(), plan.getId(), null);
        Optional<Integer> stageOptional = rewardStages.stream().map(rewardStage -> rewardStage.getStage()).max(Integer::compareTo);
        int maxStage = stageOptional.isPresent() ? stageOptional.get() : 0;
        List<Map<String, Object>> result = Lists.newArrayList();
        for (MemberAnalyzeDto dto : list) {
            Map<Integer, Integer> stage2Count = weworkUser2Stage2Count.getOrDefault(dto.getWeworkUserNum(), Maps.newHashMap());
            Map<String, Object> mapItem = Object2MapUtils.object2Map(dto);
            // This count is subtracted from the account's contacts for the spread rate, using the
            // same formula as the channel analysis.
            Integer level1Count = weworkUserNum2Level2Count.getOrDefault(dto.getWeworkUserNum(), 0);
            // A number the user service did not return gets an empty WeworkUserDto, whose name and
            // avatar are then put as-is.
            WeworkUserDto weworkUserDto = weworkUser2Dto.getOrDefault(dto.getWeworkUserNum(), new WeworkUserDto());
            mapItem.put("weworkUserName", weworkUserDto.getWeworkName());
            mapItem.put("weworkUserAvatar", weworkUserDto.getWeworkAvatar());
            mapItem.put("incrementCount", weworkUserNum2IncrementCount.getOrDefault(dto.getWeworkUserNum(), 0));
            mapItem.put("spreadRate", dto.getContactCount() == 0 ? 0 : ((dto.getContactCount() - level1Count) * 10000) / dto.getContactCount());
            mapItem.put("shareRate", dto.getContactCount() == 0 ? 0 : dto.getEffectShareCount() * 10000 / dto.getContactCount());
            //封装阶段数据
            for (int i = maxStage; i >= 1; i--) {
                int count = stage2Count.getOrDefault(i, 0);
                ReachCountRate rate = new ReachCountRate();
                rate.setReachCount(count);
                rate.setReachRate(dto.getContactCount() == 0 ? 0 : count * 10000 / dto.getContactCount());
                mapItem.put("stage" + i, rate);
            }
            result.add(mapItem);
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> contactAnalyzeInfo(ContactAnalyzeReq req) {
        log.info("contactAnalyzeInfo with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // The business id scopes only the channel lookup; every other query uses the corp id.
        Long bizId = currentUserInfo.getBizId();
        // Contact rows filtered by the request's contact query and window, paged by the page
        // object.
        List<ContactAnalyzeDto> list = marketingJoinMapper
                .queryContactAnalyzeDto(currentUserInfo.getCorpId(), req.getId(),
                        req.getContactQuery(), req.getStartTime(), req.getEndTime(), req.getPageDto());
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(marketingJoinMapper.countContactAnalyzeDto(currentUserInfo.getCorpId(), req.getId(),
                    req.getContactQuery(), req.getStartTime(), req.getEndTime()));
            req.getPageDto().setCurPageCount(list.size());
        }
        // The contact ids of this page scope each enrichment query below.
        List<String> contactIds = list.stream().map(dto -> dto.getContactId()).collect(Collectors.toList());
        //客户信息
        List<WeworkContact> contactList = contactService.queryContactByContactIds(currentUserInfo.getCorpId(),
                contactIds);
        // Collectors.toMap throws IllegalStateException if the contact service returns the same
        // contact id twice.
        Map<String, WeworkContact> contactId2Entity = contactList.stream()
                .collect(Collectors.toMap(contact -> contact.getContactId(), contact -> contact));
        //加好友关系
        Set<ContactWeworkNumPair> contactWeworkPairs = list.stream()
                .map(dto -> new ContactWeworkNumPair(dto.getWeworkUserNum(), dto.getContactId()))
                .collect(Collectors.toSet());
        List<WeworkContactRelationDto> relations = weworkContactRelationMapper
                .queryContactRelationByPair(currentUserInfo.getCorpId(), contactWeworkPairs);
        // The key joins wework number and contact id with "$$". The row loop builds the same key,
        // so both sides must keep the same part order and separator.
        Map<String, WeworkContactRelationDto> weworkUserNum2Relation = relations
                .stream().collect(Collectors.toMap(relation -> StringUtils.join(new String[]{relation.getWeworkUserNum(),
                        relation.getContactId()}, "$$"), relation -> relation));
        //渠道信息
        List<Long> channelIds = list.stream().map(dto -> dto.getChannelId()).distinct().collect(Collectors.toList());
        List<Channel> channels = channelMapper.queryChannels(bizId, channelIds);
        Map<Long, String> channelId2Name = channels.stream()
                .collect(Collectors.toMap(channel -> channel.getId(), channel -> channel.getName()));
        //每个客户的有效分享人数
        Map<String, Integer> contactId2ShareCount = marketingJoinMapper
                .queryAvailableShareCount(currentUserInfo.getCorpId(),req.getId(), req.getStartTime(),req.getEndTime(),0, contactIds);
        //每个客户的历史最高有效分享人数
        Map<String, Integer> contactId2MaxShareCount = marketingJoinMapper
                .queryAvailableShareCount(currentUserInfo.getCorpId(),req.getId(), null,null,1, contactIds);
        //每个客户达成的阶梯数和奖励
        Map<String, Map<Integer, String>> contactId2Stage2Content = marketingRewardMapper.queryEveryStageReward(currentUserInfo.getCorpId(), req.getId(),
                req.getStartTime(), req.getEndTime(), contactIds);

        List<Map<String, Object>> result = Lists.newArrayList();
        for (ContactAnalyzeDto dto : list) {
            String key = StringUtils.join(new String[]{dto.getWeworkUserNum(), dto.getContactId()}, "$$");
            //客户加好友关系
            WeworkContactRelationDto relationDto = weworkUserNum2Relation.get(key);
            //客户信息
            WeworkContact weworkContact = contactId2Entity.getOrDefault(dto.getContactId(), new WeworkContact());
            // The enriched values are written into the row DTO before it becomes a map, so
            // object2Map includes them.
            dto.setContactAvatar(weworkContact.getAvatar());
            //优先展示备注名
            dto.setContactName(relationDto != null && StringUtils.isNotBlank(relationDto.getRemark()) ?
                    relationDto.getRemark() : weworkContact.getName());
            dto.setChannelName(channelId2Name.getOrDefault(dto.getChannelId(), "企业微信"));
            dto.setEffectShareCount(contactId2ShareCount.getOrDefault(dto.getContactId(), 0));
            dto.setMaxShareCount(contactId2MaxShareCount.getOrDefault(dto.getContactId(), 0));
            dto.setCustomerNum(weworkContact.getCustomerNum());
            Map<String, Object> mapItem = Object2MapUtils.object2Map(dto);
            // With a relation, friend status is 1 only when the relation is neither zombie nor
            // deleted. Without a relation it falls back on the contact record's isDeleted being 0.
            if (relationDto != null) {
                if (relationDto.getIsZombieFans() != 1 && relationDto.getIsDeleted() != 1) {
                    mapItem.put("isAddFriend", 1);
                } else {
                    mapItem.put("isAddFriend", 0);
                }
            } else if (weworkContact != null && Objects.equals(weworkContact.getIsDeleted(), 0)) {
                mapItem.put("isAddFriend", 1);
            } else {
                mapItem.put("isAddFriend", 0);
            }
            //阶梯奖品
            Map<Integer, String> stage2Content = contactId2Stage2Content.getOrDefault(dto.getContactId(), Maps.newHashMap());
            // Always puts exactly three prize keys, stage1Code to stage3Code, with an empty string
            // for a stage not reached. These match the three prize columns of the contact export.
            for (int i = 1; i <= 3; i++) {
                String content = stage2Content.getOrDefault(i, "");
                mapItem.put("stage" + i + "Code", content);
            }
            result.add(mapItem);
        }
        return result;
    }

    @Override
    public List<ContactHelpDetailResp> contactHelpDetailList(ContactHelpDetailReq req) {
        log.info("contactHelpDetailList with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        //助力详情
        List<ContactHelpDetailDto> list = marketingJoinMapper
                .queryContactHelpDetail(currentUserInfo.getCorpId(), req.getId(), req.getContactId(), req.getType(), req.getStartTime(), req.getEndTime(), req.getPageDto());
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(list.size());
            req.getPageDto().setCount(marketingJoinMapper.countContactHelpDetail(currentUserInfo.getCorpId(), req.getId(), req.getContactId(), req.getType(), req.getStartTime(), req.getEndTime()));
        }
        // As in contactAnalyzeInfo, relations are looked up per wework-number and contact-id pair
        // and keyed with the same "$$" join.
        Set<ContactWeworkNumPair> contactWeworkPairs = list.stream()
                .map(dto -> new ContactWeworkNumPair(dto.getWeworkUserNum(), dto.getContactId()))
                .collect(Collectors.toSet());
        //加好友关系
        List<WeworkContactRelationDto> relations = weworkContactRelationMapper
                .queryContactRelationByPair(currentUserInfo.getCorpId(), contactWeworkPairs);
        Map<String, WeworkContactRelationDto> weworkUserNum2Relation = relations
                .stream().collect(Collectors.toMap(relation -> StringUtils.join(new String[]{relation.getWeworkUserNum(),
                        relation.getContactId()}, "$$"), relation -> relation));

        // Contact ids are deduplicated, since one contact can appear on several helper rows.
        List<String> contactIds = list.stream().map(dto -> dto.getContactId()).distinct().collect(Collectors.toList());
        //客户信息
        List<WeworkContact> contactList = contactService.queryContactByContactIds(currentUserInfo.getCorpId(),
                contactIds);
        Map<String, WeworkContact> contactId2Entity = contactList.stream()
                .collect(Collectors.toMap(contact -> contact.getContactId(), contact -> contact));
        List<ContactHelpDetailResp> result = Lists.newArrayList();
        for (ContactHelpDetailDto dto : list) {
            String key = StringUtils.join(new String[]{dto.getWeworkUserNum(), dto.getContactId()}, "$$");
            WeworkContactRelationDto relationDto = weworkUserNum2Relation.get(key);
            ContactHelpDetailResp item = new ContactHelpDetailResp();
            //客户信息
            WeworkContact contact = contactId2Entity.getOrDefault(dto.getContactId(), new WeworkContact());
            item.setContactAvatar(contact.getAvatar());
            //优先展示备注名
            item.setContactName(relationDto != null && StringUtils.isNotBlank(relationDto.getRemark()) ?
                    relationDto.getRemark() : contact.getName());
            // Unlike contactAnalyzeInfo, a missing relation counts as a friend (1). Only a
            // relation flagged zombie or deleted gives 0.
            if (relationDto != null && (relationDto.getIsZombieFans() == 1 || relationDto.getIsDeleted() == 1)) {
                item.setIsAddFriend(0);
            } else {
                item.setIsAddFriend(1);
            }
            item.setContactId(dto.getContactId());
            item.setAddFriendTime(dto.getAddFriendTime());
            result.add(item);
        }
        return result;
    }

    @Override
    public void exportChannelAnalyzeInfo(PlanStatisticsReq params, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("exportChannelAnalyzeInfo,params:{}, operatorId:{}, corpId:{}", params, currentUser.getId(), currentUser.getCorpId());
        params.validate();
        // The plan is needed for the file name; an unknown plan number throws before any sheet is
        // built.
        MarketingPlan marketingPlan = marketingPlanMapper.selectByNum(params.getId());
        Preconditions.checkArgument(Objects.nonNull(marketingPlan), "请求参数不合法");
        //渠道分析数据
        List<Map<String, Object>> dataList = channelAnalyzeInfo(params);
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("渠道分析");
        addHeader(workbook, sheet, CHANNEL_ANALYZE_HEADER);
        // Left-aligned style for the numeric count cells.
        HSSFCellStyle hssfCellStyle = workbook.createCellStyle();
        hssfCellStyle.setAlignment(HorizontalAlignment.LEFT);
        // Row 0 holds the header, so data starts at row 1.
        int rowNum = 1;
        for (Map<String, Object> data : dataList) {
            HSSFRow row = sheet.createRow(rowNum);
            row.createCell(0).setCellValue((String) data.get("channelName"));
            HSSFCell hssfCell = row.createCell(1);
            hssfCell.setCellStyle(hssfCellStyle);
            // Counts are read from the map as Integer and written as numbers. A missing key writes
            // 0.
            hssfCell.setCellValue(Objects.nonNull(data.get("contactCount")) ? ((Integer)data.get("contactCount")).doubleValue() : 0);
            hssfCell = row.createCell(2);
            hssfCell.setCellStyle(hssfCellStyle);
            hssfCell.setCellValue(Objects.nonNull(data.get("incrementCount")) ? ((Integer)data.get("incrementCount")).doubleValue() : 0);
            hssfCell = row.createCell(3);
            hssfCell.setCellStyle(hssfCellStyle);
            hssfCell.setCellValue(Objects.nonNull(data.get("effectShareCount")) ? ((Integer)data.get("effectShareCount")).doubleValue() : 0);
            int spreadRate = 0;
            if (Objects.nonNull(data.get("spreadRate"))) {
                spreadRate = (Integer) data.get("spreadRate");
            }
            // Rates are written as text except zero, which stays the number 0. Whole percentages
            // drop the decimals (2500 gives "25%"); others use float division (2537 gives
            // "25.37%").
            if (spreadRate == 0) {
                row.createCell(4).setCellValue(0);
            } else {
                if(spreadRate % 100 == 0){
                    row.createCell(4).setCellValue(spreadRate / 100 + "%");
                }else{
                    row.createCell(4).setCellValue(spreadRate / 100f + "%");
                }

            }

            int reserveRate = 0;
            if (Objects.nonNull(data.get("reserveRate"))) {
                reserveRate = (Integer)data.get("reserveRate");
            }
            if (reserveRate == 0) {
                row.createCell(5).setCellValue(0);
            } else {
                if(reserveRate % 100 == 0){
                    row.createCell(5).setCellValue(reserveRate / 100 + "%");
                }else{
                    row.createCell(5).setCellValue(reserveRate / 100f + "%");
                }
            }

            int shareRate = 0;
            if (Objects.nonNull(data.get("shareRate"))) {
                shareRate = (Integer) data.get("shareRate");
            }
            if (shareRate == 0) {
                row.createCell(6).setCellValue(0);
            } else {
                if(shareRate % 100 == 0){
                    row.createCell(6).setCellValue(shareRate / 100 + "%");
                }else{
                    row.createCell(6).setCellValue(shareRate / 100f + "%");
                }
            }

            // Only stages 1 to 3 are written, into columns 7 to 9. Keys for higher stages are
            // ignored, and a missing stage writes "0/0".
            for (int i = 1; i <= 3; i++) {
                Object stage = data.get("stage" + i);
                if(Objects.nonNull(stage)){
                    ReachCountRate rate = (ReachCountRate) stage;
                    int reachCount = rate.getReachCount() != null ? rate.getReachCount() : 0;
                    String reachRate = "0";
                    if(rate.getReachRate() != 0){
                        if(rate.getReachRate() % 100 == 0){
                            reachRate = rate.getReachRate() / 100 + "%";
                        }else {
                            reachRate =  rate.getReachRate() / 100f + "%";
                        }
                    }

                    // Cell text is count, then rate: 12 reaches at 2500 becomes "12/25%".
                    row.createCell(6 + i).setCellValue(reachCount + "/" + reachRate);
                }else {
                    row.createCell(6 + i).setCellValue("0/0");
                }
            }
            rowNum++;
        }
        // File name is the plan name plus a fixed suffix; setDownloadResponse URL-encodes it.
        String fileName = marketingPlan.getName() + "_渠道分析.xls";
        setDownloadResponse(workbook, response, fileName);
    }

    @Override
    public void exportContactAnalyzeInfo(ContactAnalyzeReq params, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("exportContactAnalyzeInfo,params:{}, operatorId:{}, corpId:{}", params, currentUser.getId(), currentUser.getCorpId());
        params.validate();
        MarketingPlan marketingPlan = marketingPlanMapper.selectByNum(params.getId());
        Preconditions.checkArgument(Objects.nonNull(marketingPlan), "请求参数不合法");
        // Reuses the contact query, so the request's page object and contact query also limit what
        // is exported.
        List<Map<String, Object>> dataList = contactAnalyzeInfo(params);
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("客户分析");
        addHeader(workbook, sheet, CONTACT_ANALYZE_HEADER);
        HSSFCellStyle hssfCellStyle = workbook.createCellStyle();
        hssfCellStyle.setAlignment(HorizontalAlignment.LEFT);
        int rowNum = 1;
        for (Map<String, Object> data : dataList) {
            HSSFRow row = sheet.createRow(rowNum);
            // The row style covers cells not given their own style, such as the name and channel
            // text.
            row.setRowStyle(hssfCellStyle);
            row.createCell(0).setCellValue((String) data.get("contactName"));
            HSSFCell hssfCell = row.createCell(1);
            hssfCell.setCellStyle(hssfCellStyle);
            hssfCell.setCellValue(Objects.nonNull(data.get("level")) ? ((Integer)data.get("level")).doubleValue() : 0);
            hssfCell = row.createCell(2);
            hssfCell.setCellStyle(hssfCellStyle);
            hssfCell.setCellValue(Objects.nonNull(data.get("effectShareCount")) ? ((Integer)data.get("effectShareCount")).doubleValue() : 0);
            hssfCell = row.createCell(3);
            hssfCell.setCellStyle(hssfCellStyle);
            hssfCell.setCellValue(Objects.nonNull(data.get("maxShareCount")) ? ((Integer)data.get("maxShareCount")).doubleValue() : 0);
            hssfCell = row.createCell(4);
            hssfCell.setCellStyle(hssfCellStyle);
            // reachStage comes from the row DTO's own field as returned by the mapper; it is not
            // recomputed here.
            hssfCell.setCellValue(Objects.nonNull(data.get("reachStage")) ? ((Integer)data.get("reachStage")).doubleValue() : 0);
            // contactAnalyzeInfo puts isAddFriend on every row, so it is unboxed without a null
            // check. Only 1 shows as a friend.
            int isAddFriend = (Integer) data.get("isAddFriend");
            row.createCell(5).setCellValue(isAddFriend == 1 ?"是":"否");
            row.createCell(6).setCellValue((String) data.get("channelName"));
            // The three prize codes fill columns 7 to 9, with an empty string for a stage not
            // reached.
            for (int i = 1; i <= 3; i++) {
                String code = (String) data.get("stage" + i + "Code");
                row.createCell(6 + i).setCellValue(code);
            }
            rowNum++;
        }
        String fileName = marketingPlan.getName() + "_客户分析.xls";
        setDownloadResponse(workbook, response, fileName);
    }

    /**
     * Writes row 0 with a solid grey fill and a bold 12-point font. Every header column gets width
     * 6400, which POI counts in 1/256 of a character, so each column is 25 characters wide.
     */
    private void addHeader(HSSFWorkbook workbook, HSSFSheet sheet, String... header) {
        HSSFRow row = sheet.createRow(0);
        row.setZeroHeight(false);
        // POI row heights are in twentieths of a point, so this is 18 points.
        row.setHeight((short) (20 * 18));
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short)12);
        headerCellStyle.setFont(headerFont);

        for (int i = 0; i < header.length; i++) {
            sheet.setColumnWidth(i, 6400);
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(header[i]);
            cell.setCellValue(text);
        }
    }

    private void setDownloadResponse(Workbook workbook, HttpServletResponse response, String fileName) {
        try {
            response.setCharacterEncoding("UTF-8");
            // The file name is URL-encoded as UTF-8 so that non-ASCII plan names survive in the
            // header. URLEncoder turns spaces into '+'.
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            // flushBuffer commits the status and headers before the workbook bytes go to the
            // output stream.
            response.flushBuffer();
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            log.error("写入excel失败", e);
        }
    }
}

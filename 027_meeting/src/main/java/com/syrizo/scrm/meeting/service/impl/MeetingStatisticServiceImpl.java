/*
 * Serves meeting marketing statistics: key customers whose chat messages hit the meeting's valid
 * keywords, and browse and sales figures for goods linked to the meeting. Every per-meeting query
 * first loads the meeting through checkMeeting, which scopes it to the logged-in user's bizId and
 * corpId; only the bulk count method skips that step. Keyword data comes straight from chat-detail
 * mapper queries. Goods figures merge click-log aggregates with paid orders read page by page from
 * the order search service and split per product by productAmounts. Optional PageDto arguments are
 * filled in place with total and current-page counts, and amounts stay in 1/10000 yuan until
 * toYuan converts them.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.KeywordStatusEnum;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.dto.MajorCustomerListRes;
import com.syrizo.scrm.dal.meeting.dto.MeetingGoodsClickStat;
import com.syrizo.scrm.dal.meeting.dto.MeetingKeywordHit;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsClickLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingRoomChatDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.meeting.dto.reponse.HitKeywordRes;
import com.syrizo.scrm.meeting.dto.reponse.MeetingGoodsInfoResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingGoodsStatisticResp;
import com.syrizo.scrm.meeting.dto.request.HitKeywordReq;
import com.syrizo.scrm.meeting.dto.request.MajorCustomerReq;
import com.syrizo.scrm.meeting.dto.request.MeetingGoodsStatisticReq;
import com.syrizo.scrm.meeting.service.MeetingStatisticService;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;
import com.syrizo.scrm.order.dto.ProductInfo;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.order.service.GoodsOrderEsService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 直播的重点客户(发言命中直播间关键词的学员)和直播带货商品的营销统计。
 * <p>
 * 关键词命中由已同步的直播间聊天记录(meeting_room_chat_detail)算出：学员发言内容包含直播间关联着的、有效的关键词即为一次命中；
 * 商品浏览来自商品详情页的浏览记录(meeting_goods_click_log)，成交来自直播订单(Elasticsearch 里已支付的订单)。
 */
@Service
@Slf4j
public class MeetingStatisticServiceImpl implements MeetingStatisticService {

    /** 算作命中的关键词状态，与关键词列表里的有效状态相同 */
    private static final List<Integer> VALID_KEYWORD_STATUS = Lists.newArrayList(KeywordStatusEnum.IN_USED.getValue(),
            KeywordStatusEnum.SYNECED.getValue());

    /** 订单金额以 1/10000 元存放(与直播订单导出的换算相同) */
    private static final BigDecimal AMOUNT_UNIT = BigDecimal.valueOf(10000);

    /** 读直播订单时的每页条数；Elasticsearch 的分页最多到第 10000 条 */
    private static final int ORDER_PAGE_SIZE = 500;
    private static final int ORDER_MAX_WINDOW = 10000;

    /**
     * Column order here must match the order in which exportMajorCustomerList adds cells to each
     * row, so adding or moving a header needs the same change there.
     */
    private static final String[] MAJOR_CUSTOMER_EXPORT_HEAD = {"客户名称", "手机号", "百家云用户编号", "邀约成员",
            "命中关键词次数", "发言数", "首次进入直播间时间"};

    @Resource
    private MeetingMapper meetingMapper;
    @Resource
    private MeetingRoomChatDetailMapper meetingRoomChatDetailMapper;
    @Resource
    private MeetingGoodsClickLogMapper meetingGoodsClickLogMapper;
    @Resource
    private MeetingGoodsRelMapper meetingGoodsRelMapper;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Resource
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;
    @Resource
    private ParamEncryMapper paramEncryMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private ShopSpuMapper shopSpuMapper;

    @Autowired
    private GoodsOrderEsService goodsOrderEsService;

    /**
     * 重点客户列表：每个发言命中过关键词的百家云用户一行，命中次数多的在前；pageDto 为空时返回全部，
     * 不为空时分页并回填总数和本页条数
     */
    @Override
    public List<MajorCustomerListRes> queryMajorCustomerList(MajorCustomerReq majorCustomerReq) {
        log.info("queryMajorCustomerList req:{}", majorCustomerReq);
        Preconditions.checkArgument(majorCustomerReq != null, "参数为空");
        // validate() runs before the meeting lookup, so a malformed request fails without touching
        // the meeting table.
        majorCustomerReq.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Meeting meeting = checkMeeting(user, majorCustomerReq.getMeetingId());
        return majorCustomers(user, meeting.getId(), majorCustomerReq.getName(), majorCustomerReq.getPageDto());
    }

    /**
     * 每个会议的重点客户人数(命中过关键词的百家云用户数)；没有重点客户的会议不在结果里
     */
    @Override
    public Map<Long, Integer> queryMajorCustomerCount(List<Long> meetingIds) {
        if (CollectionUtils.isEmpty(meetingIds)) {
            return Maps.newHashMap();
        }
        // Null ids are dropped and duplicates collapse in the set; for example [null, 5, 5]
        // queries once for {5}, and a list holding only nulls returns an empty map without
        // querying.
        Set<Long> ids = meetingIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return Maps.newHashMap();
        }
        return meetingRoomChatDetailMapper.queryMajorCustomerCount(ids, VALID_KEYWORD_STATUS);
    }

    /**
     * 一个客户在直播间命中关键词的发言，最近的在前；customerId 是重点客户列表里的百家云用户编号(bjyNumber)。
     * 一条发言命中几个关键词就有几行，行数与列表里的命中次数相同
     */
    @Override
    public List<HitKeywordRes> queryMajorCustomerHitList(HitKeywordReq hitKeywordReq) {
        log.info("queryMajorCustomerHitList req:{}", hitKeywordReq);
        Preconditions.checkArgument(hitKeywordReq != null, "参数为空");
        hitKeywordReq.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Meeting meeting = checkMeeting(user, hitKeywordReq.getMeetingId());
        // The id is trimmed so that whitespace around it in the request still matches the stored
        // bjyNumber.
        String bjyNumber = hitKeywordReq.getCustomerId().trim();
        PageDto pageDto = hitKeywordReq.getPageDto();
        List<MeetingKeywordHit> hits;
        // Without a PageDto, every hit for the customer is returned in one query.
        if (pageDto == null) {
            hits = meetingRoomChatDetailMapper.queryKeywordHitList(user.getBizId(), meeting.getId(), bjyNumber,
                    VALID_KEYWORD_STATUS, null, null);
        } else {
            // Counting first lets the list query be skipped when there are no hits, and the total
            // is written back into the caller's PageDto even when the requested page is empty.
            int count = meetingRoomChatDetailMapper.queryKeywordHitCount(user.getBizId(), meeting.getId(), bjyNumber,
                    VALID_KEYWORD_STATUS);
            pageDto.setCount(count);
            hits = count > 0 ? meetingRoomChatDetailMapper.queryKeywordHitList(user.getBizId(), meeting.getId(), bjyNumber,
                    VALID_KEYWORD_STATUS, pageDto.getOffset(), pageDto.getPageSize()) : Lists.newArrayList();
            pageDto.setCurPageCount(hits.size());
        }
        return hits.stream().map(hit -> {
            HitKeywordRes res = new HitKeywordRes();
            res.setMeetingId(hit.getMeetingId());
            res.setCustomerId(hit.getBjyNumber());
            res.setBjyName(hit.getBjyName());
            res.setKeyword(hit.getKeyword());
            res.setContent(hit.getContent());
            res.setChatTime(hit.getChatTime());
            return res;
        }).collect(Collectors.toList());
    }

    /**
     * 导出重点客户(不分页，按名称过滤)为 xlsx，直接写进 response
     */
    @Override
    public void exportMajorCustomerList(HttpServletResponse response, MajorCustomerReq majorCustomerReq) {
        log.info("exportMajorCustomerList req:{}", majorCustomerReq);
        Preconditions.checkArgument(majorCustomerReq != null, "参数为空");
        majorCustomerReq.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Meeting meeting = checkMeeting(user, majorCustomerReq.getMeetingId());
        // A null PageDto makes majorCustomers return every matching customer, so the export is
        // never paginated.
        List<MajorCustomerListRes> customers = majorCustomers(user, meeting.getId(), majorCustomerReq.getName(), null);

        List<List<String>> head = Lists.newArrayList();
        for (String title : MAJOR_CUSTOMER_EXPORT_HEAD) {
            // Each header is a one-element list because EasyExcel takes the head as one list of
            // header rows per column.
            head.add(Collections.singletonList(title));
        }
        List<List<Object>> data = Lists.newArrayList();
        for (MajorCustomerListRes customer : customers) {
            List<Object> row = Lists.newArrayList();
            row.add(StringUtils.defaultString(customer.getName()));
            row.add(StringUtils.defaultString(customer.getMobile()));
            row.add(StringUtils.defaultString(customer.getBjyNumber()));
            row.add(StringUtils.defaultString(customer.getWeworkUserName()));
            // Null counts become 0 and null text becomes an empty string, so every row has exactly
            // seven cells in header order.
            row.add(customer.getHitCount() == null ? 0 : customer.getHitCount());
            row.add(customer.getSendMsgCount() == null ? 0 : customer.getSendMsgCount());
            row.add(StringUtils.defaultString(DateUtil.dateToDateString(customer.getArrivalTime())));
            data.add(row);
        }
        try {
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("utf-8");
            // The filename is URL-encoded so that its Chinese prefix can travel in an HTTP header;
            // the meeting id keeps files from different meetings apart.
            String fileName = URLEncoder.encode("重点客户_" + meeting.getId() + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            // The workbook is written as a single sheet straight into the response output stream.
            EasyExcel.write(response.getOutputStream()).head(head).sheet("重点客户").doWrite(data);
        } catch (Exception e) {
            log.error("重点客户导出异常 meetingId:{}", meeting.getId(), e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导出失败，请稍后重试");
        }
    }

    /**
     * 直播间每个商品的浏览和成交：浏览人数/次数来自商品详情页浏览记录，成交人数/单数/金额来自已支付的直播订单
     * (多商品订单的实付按 售价 x 数量 分摊到各商品)，金额单位为元。商品为直播间关联过的商品，productId
     * 不为空时只统计该商品；pageDto 不为空时按商品分页并回填总数和本页条数
     */
    @Override
    public List<MeetingGoodsStatisticResp> getMeetingGoodsStatistic(MeetingGoodsStatisticReq meetingGoodsStatisticReq) {
        log.info("getMeetingGoodsStatistic req:{}", meetingGoodsStatisticReq);
        Preconditions.checkArgument(meetingGoodsStatisticReq != null, "参数为空");
        meetingGoodsStatisticReq.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Meeting meeting = checkMeeting(user, meetingGoodsStatisticReq.getMeetingId());
        // A blank productId becomes null, which means all linked products.
        String productId = StringUtils.trimToNull(meetingGoodsStatisticReq.getProductId());

        // 直播间关联过的商品(含已取消关联的)，按关联先后
        Map<String, List<String>> productUrls = new LinkedHashMap<>();
        // Relations arrive sorted by id and the LinkedHashMap keeps each product's first
        // appearance, so the result order follows first linking; repeated relations for one
        // product only add URLs not yet listed.
        for (MeetingGoodsRel rel : meetingGoodsRels(user.getBizId(), meeting.getId())) {
            if (productId != null && !productId.equals(rel.getGoodsProductId())) {
                continue;
            }
            // The entry is created before the URL check, so a product whose relations all have
            // blank URLs still appears, with an empty URL list.
            List<String> urls = productUrls.computeIfAbsent(rel.getGoodsProductId(), k -> Lists.newArrayList());
            if (StringUtils.isNotBlank(rel.getGoodsDetailUrl()) && !urls.contains(rel.getGoodsDetailUrl())) {
                urls.add(rel.getGoodsDetailUrl());
            }
        }
        // Paging runs over product ids before any click or order work, so only the current page's
        // products are counted; the PageDto total is the number of distinct linked products.
        List<String> productIds = page(Lists.newArrayList(productUrls.keySet()), meetingGoodsStatisticReq.getPageDto());
        if (productIds.isEmpty()) {
            return Lists.newArrayList();
        }

        // Click aggregates for the page's products come from one mapper call; if it returns two
        // rows for the same product, the first one is kept.
        Map<String, MeetingGoodsClickStat> clickMap = meetingGoodsClickLogMapper
                .queryGoodsClickStat(user.getBizId(), meeting.getId(), productIds).stream()
                .collect(Collectors.toMap(MeetingGoodsClickStat::getGoodsProductId, Function.identity(), (a, b) -> a));

        // Orders can contain products outside this page, so their shares are skipped through this
        // set.
        Set<String> wanted = Sets.newHashSet(productIds);
        Map<String, GoodsDeal> dealMap = Maps.newHashMap();
        // Every paid order of the meeting, up to the 10000-order window, is scanned even when the
        // page holds a single product.
        for (OrderEsModel order : paidMeetingOrders(meeting.getId())) {
            String customerKey = customerKey(order);
            Map<String, String> titles = productTitles(order);
            // productAmounts yields one entry per distinct product, so orderCount rises by one per
            // order for each product in it, and customer keys collapse repeat buyers; for example,
            // one buyer with two orders of product A gives dealUserCount 1 and orderCount 2.
            productAmounts(order).forEach((pid, amount) -> {
                if (!wanted.contains(pid)) {
                    return;
                }
                GoodsDeal deal = dealMap.computeIfAbsent(pid, k -> new GoodsDeal());
                deal.customers.add(customerKey);
                deal.orderCount++;
                deal.amount = deal.amount.add(amount);
                // The title from the first order seen is kept, and it is used only when goodsName
                // finds nothing.
                if (deal.title == null) {
                    deal.title = titles.get(pid);
                }
            });
        }

        List<MeetingGoodsStatisticResp> result = Lists.newArrayList();
        for (String pid : productIds) {
            MeetingGoodsStatisticResp resp = new MeetingGoodsStatisticResp();
            resp.setMeetingNum(meeting.getNum());
            resp.setGoodsProductId(pid);
            resp.setGoodsUrl(productUrls.get(pid));
            MeetingGoodsClickStat click = clickMap.get(pid);
            // A missing click row and a null count both report 0.
            resp.setClickUserCount(click == null || click.getClickUserCount() == null ? 0 : click.getClickUserCount());
            resp.setClickCount(click == null || click.getClickCount() == null ? 0 : click.getClickCount());
            GoodsDeal deal = dealMap.get(pid);
            resp.setDealUserCount(deal == null ? 0 : deal.customers.size());
            resp.setOrderCount(deal == null ? 0 : deal.orderCount);
            // Amounts accumulate unrounded and are converted once, so rounding happens only on the
            // product's total.
            resp.setTotalOrderAmount(toYuan(deal == null ? BigDecimal.ZERO : deal.amount));
            // One goods lookup is made per product on the page.
            String goodsName = goodsName(user.getBizId(), pid);
            resp.setGoodsName(goodsName != null ? goodsName : (deal == null ? null : deal.title));
            result.add(resp);
        }
        return result;
    }

    /**
     * 直播间商品的客户明细：每个商品、每个客户(百家云用户)一行，有浏览或有成交的都在内；浏览最近的在前，
     * 没有浏览的按成交单数排后。获客来源为客户进直播间所用链接的邀请成员。productId 不为空时只看该商品；
     * pageDto 不为空时分页并回填总数和本页条数
     */
    @Override
    public List<MeetingGoodsInfoResp> getMeetingGoodsInfoList(MeetingGoodsStatisticReq meetingGoodsStatisticReq) {
        log.info("getMeetingGoodsInfoList req:{}", meetingGoodsStatisticReq);
        Preconditions.checkArgument(meetingGoodsStatisticReq != null, "参数为空");
        meetingGoodsStatisticReq.validate();
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Meeting meeting = checkMeeting(user, meetingGoodsStatisticReq.getMeetingId());
        String productId = StringUtils.trimToNull(meetingGoodsStatisticReq.getProductId());

        // Rows are keyed as productId|customer; click rows use the bjyNumber as the customer part,
        // so an order merges into a click row only when its customerKey is that same bjyNumber.
        Map<String, MeetingGoodsInfoResp> rows = new LinkedHashMap<>();
        // Amounts are summed here in 1/10000 yuan and converted only after every order has been
        // applied.
        Map<String, BigDecimal> rowAmounts = Maps.newHashMap();
        for (MeetingGoodsClickStat click : meetingGoodsClickLogMapper.queryCustomerClickStat(user.getBizId(), meeting.getId(), productId)) {
            MeetingGoodsInfoResp row = rows.computeIfAbsent(click.getGoodsProductId() + "|" + click.getBjyNumber(),
                    k -> newInfoRow(meeting, click.getGoodsProductId(), click.getBjyNumber()));
            // The count and time are set rather than added, so if the query returns the same
            // product and customer twice, the later row wins.
            row.setClickCount(click.getClickCount());
            row.setLastClickTime(click.getLastClickTime());
            if (StringUtils.isNotBlank(click.getCustomerStr())) {
                row.setCustomerStr(click.getCustomerStr());
            }
        }

        Map<String, String> orderTitles = Maps.newHashMap();
        for (OrderEsModel order : paidMeetingOrders(meeting.getId())) {
            // A missing ExtInfo is replaced by an empty one so that the lambda below can read its
            // fields without null checks.
            ExtInfo extInfo = order.getExtInfo() == null ? new ExtInfo() : order.getExtInfo();
            String customerKey = customerKey(order);
            // Titles are gathered across all orders, with the first title per product winning, for
            // use when the goods table has no name.
            productTitles(order).forEach(orderTitles::putIfAbsent);
            productAmounts(order).forEach((pid, amount) -> {
                // The product filter is applied per share because one order may include other
                // products.
                if (productId != null && !productId.equals(pid)) {
                    return;
                }
                String rowKey = pid + "|" + customerKey;
                MeetingGoodsInfoResp row = rows.computeIfAbsent(rowKey,
                        k -> newInfoRow(meeting, pid, StringUtils.trimToNull(extInfo.getBjyNumber())));
                // There is one increment per order per product, because productAmounts has already
                // merged duplicate lines.
                row.setOrderCount((row.getOrderCount() == null ? 0 : row.getOrderCount()) + 1);
                rowAmounts.merge(rowKey, amount, BigDecimal::add);
                // customerStr and customerName from the click log take priority; order values only
                // fill blanks.
                if (StringUtils.isBlank(row.getCustomerStr()) && StringUtils.isNotBlank(extInfo.getCustomerStr())) {
                    row.setCustomerStr(extInfo.getCustomerStr());
                }
                if (StringUtils.isBlank(row.getCustomerName()) && StringUtils.isNotBlank(extInfo.getCustomerName())) {
                    row.setCustomerName(extInfo.getCustomerName());
                }
            });
        }
        // Nulls are replaced before sorting because the orderCount comparator uses reverseOrder,
        // which cannot compare a null Integer; click-only rows get 0 orders and order-only rows
        // get 0 clicks.
        rows.forEach((key, row) -> {
            if (row.getClickCount() == null) {
                row.setClickCount(0);
            }
            if (row.getOrderCount() == null) {
                row.setOrderCount(0);
            }
            // Rows without orders get an amount of 0.
            row.setOrderAmount(toYuan(rowAmounts.getOrDefault(key, BigDecimal.ZERO)));
        });

        List<MeetingGoodsInfoResp> all = Lists.newArrayList(rows.values());
        // The most recent click comes first; rows never clicked have a null time and go last,
        // ordered by order count descending, and ties keep insertion order because List.sort is
        // stable.
        all.sort(Comparator.comparing(MeetingGoodsInfoResp::getLastClickTime, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(MeetingGoodsInfoResp::getOrderCount, Comparator.reverseOrder()));
        // Paging is done in memory after sorting, so every row is built on each request, but only
        // the page's rows are enriched afterwards.
        List<MeetingGoodsInfoResp> result = page(all, meetingGoodsStatisticReq.getPageDto());
        fillGoodsInfoRows(user, meeting, result, orderTitles);
        return result;
    }

    /**
     * 当前用户所在商户和企业下的会议，查不到(不存在或无权)时拒绝
     */
    private Meeting checkMeeting(CurrentUserInfo user, Long meetingId) {
        Preconditions.checkArgument(user != null, "未登录");
        // The meeting must match both the user's bizId and corpId; an absent meeting and one from
        // another tenant fail with the same message.
        Meeting meeting = meetingMapper.queryById(user.getBizId(), user.getCorpId(), meetingId);
        Preconditions.checkArgument(meeting != null, "无权查看");
        return meeting;
    }

    private List<MajorCustomerListRes> majorCustomers(CurrentUserInfo user, Long meetingId, String name, PageDto pageDto) {
        // A blank name means no filter.
        String nameFilter = StringUtils.trimToNull(name);
        List<MajorCustomerListRes> customers;
        if (pageDto == null) {
            customers = meetingRoomChatDetailMapper.queryMajorCustomerList(user.getBizId(), meetingId, nameFilter,
                    VALID_KEYWORD_STATUS, null, null);
        } else {
            int count = meetingRoomChatDetailMapper.queryMajorCustomerListCount(user.getBizId(), meetingId, nameFilter,
                    VALID_KEYWORD_STATUS);
            pageDto.setCount(count);
            customers = count > 0 ? meetingRoomChatDetailMapper.queryMajorCustomerList(user.getBizId(), meetingId, nameFilter,
                    VALID_KEYWORD_STATUS, pageDto.getOffset(), pageDto.getPageSize()) : Lists.newArrayList();
            pageDto.setCurPageCount(customers.size());
        }
        // Inviter names are resolved with one batch query over the distinct non-blank member
        // numbers in this result.
        Set<String> userNums = customers.stream().map(MajorCustomerListRes::getWeworkUserNum).filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Map<String, String> userNames = weworkUserMapper.queryWeworkUserNameMapByNums(user.getCorpId(), userNums);
        for (MajorCustomerListRes customer : customers) {
            customer.setWeworkUserName(customer.getWeworkUserNum() == null ? null : userNames.get(customer.getWeworkUserNum()));
        }
        return customers;
    }

    private List<MeetingGoodsRel> meetingGoodsRels(Long bizId, Long meetingId) {
        MeetingGoodsRel probe = new MeetingGoodsRel();
        probe.setBizId(bizId);
        probe.setMeetingId(meetingId);
        // Sorting by id here lets callers rely on link order whatever order the mapper returns.
        List<MeetingGoodsRel> rels = meetingGoodsRelMapper.select(probe);
        rels.sort(Comparator.comparing(MeetingGoodsRel::getId));
        return rels;
    }

    /**
     * pageDto 为空时原样返回；否则回填总数和本页条数，返回该页
     */
    private static <T> List<T> page(List<T> all, PageDto pageDto) {
        if (pageDto == null) {
            return all;
        }
        pageDto.setCount(all.size());
        // A null or non-positive page size means the rest of the list from the offset onward.
        int size = pageDto.getPageSize() == null || pageDto.getPageSize() <= 0 ? all.size() : pageDto.getPageSize();
        // An offset past the end is clamped to the size, giving an empty page instead of an
        // exception; for example, 25 items with offset 20 and size 10 give items 20 to 24 and
        // curPageCount 5.
        int from = Math.min(pageDto.getOffset(), all.size());
        int to = Math.min(from + size, all.size());
        // The sublist is copied so that the returned page is independent of the full list.
        List<T> page = Lists.newArrayList(all.subList(from, to));
        pageDto.setCurPageCount(page.size());
        return page;
    }

    /**
     * 直播的已支付订单(最多 Elasticsearch 能翻到的 10000 单)
     */
    private List<OrderEsModel> paidMeetingOrders(Long meetingId) {
        List<OrderEsModel> orders = Lists.newArrayList();
        // With 500 orders per page, the loop runs at most 20 pages, because page 21 would start at
        // offset 10000.
        for (int pageNum = 1; (pageNum - 1) * ORDER_PAGE_SIZE < ORDER_MAX_WINDOW; pageNum++) {
            PageDto pageDto = new PageDto();
            pageDto.setPageNum(pageNum);
            pageDto.setPageSize(ORDER_PAGE_SIZE);
            List<OrderEsModel> part = goodsOrderEsService.queryMeetingOrderList(meetingId, OrderStatus.PAID.getStatus(),
                    null, null, null, null, pageDto);
            orders.addAll(part);
            // A short page means the last order has been reached; otherwise the loop stops at the
            // window, so orders beyond the first 10000 are not read.
            if (part.size() < ORDER_PAGE_SIZE) {
                break;
            }
        }
        return orders;
    }

    /**
     * 下单客户：百家云用户编号，没有时依次用客户参数编号、openId，都没有时按订单各算一人
     */
    private static String customerKey(OrderEsModel order) {
        ExtInfo extInfo = order.getExtInfo();
        // The prefixes keep the fallback keys apart from bjyNumbers and from each other; for
        // example, customerStr abc becomes customerStr:abc.
        if (extInfo != null && StringUtils.isNotBlank(extInfo.getBjyNumber())) {
            return extInfo.getBjyNumber().trim();
        }
        if (extInfo != null && StringUtils.isNotBlank(extInfo.getCustomerStr())) {
            return "customerStr:" + extInfo.getCustomerStr();
        }
        if (StringUtils.isNotBlank(order.getOpenId())) {
            return "openId:" + order.getOpenId();
        }
        // When no customer id is present, each order counts as its own buyer.
        return "order:" + order.getOrderId();
    }

    /**
     * 订单里每个商品分得的实付金额(1/10000 元)：只有一个商品时为订单实付，多个商品时按 售价 x 数量 的比例分摊，
     * 各行售价都为 0 时平分
     */
    static Map<String, BigDecimal> productAmounts(OrderEsModel order) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        OrderDetailDto detail = order.getOrderDetail();
        // An order without product lines returns an empty map and so adds no sales to any product.
        if (detail == null || CollectionUtils.isEmpty(detail.getProductInfos())) {
            return amounts;
        }
        Map<String, BigDecimal> lineTotals = new LinkedHashMap<>();
        for (ProductInfo info : detail.getProductInfos()) {
            if (info == null || StringUtils.isBlank(info.getProductId())) {
                continue;
            }
            // A null sale price counts as 0 and a null SKU count counts as 1.
            long price = info.getSalePrice() == null ? 0L : info.getSalePrice();
            long count = info.getSkuCnt() == null ? 1L : info.getSkuCnt();
            // Lines for the same product are summed, so each product appears once per order.
            lineTotals.merge(info.getProductId(), BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(count)), BigDecimal::add);
        }
        if (lineTotals.isEmpty()) {
            return amounts;
        }
        // A missing price info or order price counts as 0 paid, so the products still count as
        // ordered but with no amount.
        Long orderPrice = detail.getPriceInfo() == null ? null : detail.getPriceInfo().getOrderPrice();
        BigDecimal paid = BigDecimal.valueOf(orderPrice == null ? 0L : orderPrice);
        // A single product takes the whole paid amount, whatever its line price.
        if (lineTotals.size() == 1) {
            amounts.put(lineTotals.keySet().iterator().next(), paid);
            return amounts;
        }
        // For example, A at 100 x 2 = 200 and B at 300 x 1 = 300 with 450 paid give A 450*200/500
        // = 180.0000 and B 270.0000; shares round to 4 places HALF_UP, so their sum can differ
        // slightly from paid.
        BigDecimal total = lineTotals.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // This is used only when the line totals sum to zero or less; for example, 90 paid over 3
        // products gives 30.0000 each.
        BigDecimal even = paid.divide(BigDecimal.valueOf(lineTotals.size()), 4, RoundingMode.HALF_UP);
        lineTotals.forEach((pid, line) -> amounts.put(pid, total.signum() > 0
                ? paid.multiply(line).divide(total, 4, RoundingMode.HALF_UP) : even));
        return amounts;
    }

    /**
     * Keeps the first non-blank title per product within one order, and skips lines that lack an
     * id or a title.
     */
    private static Map<String, String> productTitles(OrderEsModel order) {
        Map<String, String> titles = Maps.newHashMap();
        OrderDetailDto detail = order.getOrderDetail();
        if (detail == null || detail.getProductInfos() == null) {
            return titles;
        }
        for (ProductInfo info : detail.getProductInfos()) {
            if (info != null && StringUtils.isNotBlank(info.getProductId()) && StringUtils.isNotBlank(info.getTitle())) {
                titles.putIfAbsent(info.getProductId(), info.getTitle());
            }
        }
        return titles;
    }

    /** 1/10000 元 -> 元，保留两位小数 */
    private static Float toYuan(BigDecimal amount) {
        // For example, 1234567 gives 123.46; the result is a float, so very large totals lose
        // precision.
        return amount.divide(AMOUNT_UNIT, 2, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * 商品名称：商品的标题，没有时取商品内容里的标题(商品已删除的也算)
     */
    private String goodsName(Long bizId, String productId) {
        ShopSpu shopSpu = shopSpuMapper.queryByBizIdAndProductIdIncludeDeleted(bizId, productId);
        if (shopSpu == null) {
            return null;
        }
        if (StringUtils.isNotBlank(shopSpu.getTitle())) {
            return shopSpu.getTitle();
        }
        try {
            // Falls back to the title field of the JSON spu body; a malformed body is logged and
            // treated as having no name.
            JSONObject spuBody = JSON.parseObject(shopSpu.getSpuBody());
            return spuBody == null ? null : spuBody.getString("title");
        } catch (Exception e) {
            log.warn("parse spu body error, productId:{}", productId, e);
            return null;
        }
    }

    /**
     * Sets only the identity fields; counts and amounts stay null until the caller fills them.
     */
    private static MeetingGoodsInfoResp newInfoRow(Meeting meeting, String productId, String bjyNumber) {
        MeetingGoodsInfoResp row = new MeetingGoodsInfoResp();
        row.setMeetingNum(meeting.getNum());
        row.setGoodsProductId(productId);
        row.setBjyNumber(bjyNumber);
        return row;
    }

    /**
     * 补商品名称、客户名称/头像(会议客户信息，没有时取进出直播间记录)和获客来源：客户参数编号里带的邀请成员，
     * 没有时取客户最近一次进直播间记录上的成员
     */
    private void fillGoodsInfoRows(CurrentUserInfo user, Meeting meeting, List<MeetingGoodsInfoResp> rows,
                                   Map<String, String> orderTitles) {
        if (rows.isEmpty()) {
            return;
        }
        // Only rows with a bjyNumber take part in the customer-info and join-log lookups, and each
        // lookup is one batch query.
        Set<String> bjyNumbers = rows.stream().map(MeetingGoodsInfoResp::getBjyNumber).filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Map<String, MeetingCustomerInfo> customerMap = Maps.newHashMap();
        Map<String, MeetingJoinQuitLog> joinLogMap = Maps.newHashMap();
        if (!bjyNumbers.isEmpty()) {
            for (MeetingCustomerInfo info : meetingCustomerInfoMapper.queryMeetingCustomerByNumber(user.getBizId(), meeting.getId(), bjyNumbers)) {
                // When one bjyNumber has several customer records, the one with the highest id is
                // kept.
                customerMap.merge(info.getBjyNumber(), info, (a, b) -> a.getId() >= b.getId() ? a : b);
            }
            for (MeetingJoinQuitLog joinLog : meetingJoinQuitLogMapper.queryJoinQuitLogByNumbers(user.getBizId(), bjyNumbers, meeting.getId())) {
                // For repeated bjyNumbers, a later record in the query result overwrites an
                // earlier one.
                joinLogMap.put(joinLog.getBjyNumber(), joinLog);
            }
        }

        Map<String, String> goodsNames = Maps.newHashMap();
        // Keyed by object identity, so each row keeps its own inviter even if two rows compare
        // equal by value.
        Map<MeetingGoodsInfoResp, String> inviterNums = new IdentityHashMap<>();
        // Caches the inviter per customerStr, so each parameter record is read at most once per
        // call.
        Map<String, String> paramsInviters = Maps.newHashMap();
        for (MeetingGoodsInfoResp row : rows) {
            String goodsName = goodsNames.computeIfAbsent(row.getGoodsProductId(), pid -> {
                String name = goodsName(user.getBizId(), pid);
                // A missing name is cached as an empty string because computeIfAbsent stores
                // nothing for null and would query again for the next row of the same product; the
                // next line turns it back into null.
                return StringUtils.isNotBlank(name) ? name : StringUtils.defaultString(orderTitles.get(pid));
            });
            row.setGoodsName(StringUtils.defaultIfEmpty(goodsName, null));

            MeetingCustomerInfo info = row.getBjyNumber() == null ? null : customerMap.get(row.getBjyNumber());
            if (info != null) {
                // Customer info overrides a name taken from orders, but only when its own name is
                // non-blank.
                if (StringUtils.isNotBlank(info.getName())) {
                    row.setCustomerName(info.getName());
                }
                // The avatar is always taken from customer info when a record exists, even if it
                // is null; the join log then fills it if it is blank.
                row.setCustomerAvatar(info.getAvatar());
                if (StringUtils.isBlank(row.getCustomerStr())) {
                    row.setCustomerStr(StringUtils.defaultIfEmpty(info.getCustomerStr(), null));
                }
            }
            MeetingJoinQuitLog joinLog = row.getBjyNumber() == null ? null : joinLogMap.get(row.getBjyNumber());
            if (joinLog != null) {
                // The join log only fills a name or avatar that is still blank.
                if (StringUtils.isBlank(row.getCustomerName())) {
                    row.setCustomerName(joinLog.getBjyName());
                }
                if (StringUtils.isBlank(row.getCustomerAvatar())) {
                    row.setCustomerAvatar(joinLog.getBjyAvatar());
                }
            }

            // 获客来源
            String inviter = null;
            if (StringUtils.isNotBlank(row.getCustomerStr())) {
                // An inviter taken from the customerStr parameters takes priority over the member
                // on the join log.
                inviter = paramsInviters.computeIfAbsent(row.getCustomerStr(), this::inviterOfCustomerStr);
            }
            if (StringUtils.isBlank(inviter) && joinLog != null) {
                inviter = joinLog.getWeworkUserNum();
            }
            if (StringUtils.isNotBlank(inviter)) {
                inviterNums.put(row, inviter);
            }
        }
        // All inviter numbers are turned into names with one batch query scoped by corpId.
        Map<String, String> userNames = weworkUserMapper.queryWeworkUserNameMapByNums(user.getCorpId(), Sets.newHashSet(inviterNums.values()));
        for (MeetingGoodsInfoResp row : rows) {
            String inviter = inviterNums.get(row);
            row.setWeworkUserName(inviter == null ? null : userNames.get(inviter));
        }
    }

    /**
     * 客户参数编号(直播链接的加密参数)里的邀请成员编号；查不到或解析不了时为空串
     */
    private String inviterOfCustomerStr(String customerStr) {
        ParamEncry probe = new ParamEncry();
        probe.setNum(customerStr);
        // Only the first matching record is used.
        List<ParamEncry> params = paramEncryMapper.select(probe);
        if (CollectionUtils.isEmpty(params) || StringUtils.isBlank(params.get(0).getParams())) {
            // Returns an empty string rather than null so that the computeIfAbsent cache in
            // fillGoodsInfoRows keeps the miss; callers treat a blank result as no inviter.
            return "";
        }
        try {
            MeetingParams meetingParams = JSON.parseObject(params.get(0).getParams(), MeetingParams.class);
            return meetingParams == null ? "" : StringUtils.defaultString(meetingParams.getWeworkUserNum());
        } catch (Exception e) {
            log.warn("parse meeting params error, customerStr:{}", customerStr, e);
            return "";
        }
    }

    /** 一个商品的成交汇总 */
    private static class GoodsDeal {
        /**
         * Holds customerKey values, so its size is the number of distinct buyers of the product.
         */
        private final Set<String> customers = Sets.newHashSet();
        /**
         * Rises by one for each paid order that contains the product.
         */
        private int orderCount;
        /**
         * The summed share in 1/10000 yuan, converted by toYuan only when the response is built.
         */
        private BigDecimal amount = BigDecimal.ZERO;
        /**
         * The title from the first order seen, used when the goods table has no name.
         */
        private String title;
    }
}

/*
 * Sends unpaid-order reminders to the staff member credited with each order. addOrder records an
 * order id in a per-merchant Redis sorted set, scored by its creation time, and removeByOrderId
 * takes it out again. For each merchant's notification setting, startTask takes up to 100 orders
 * older than that merchant's delay and loads them from the order search service. It then resolves
 * the staff member through the order's encrypted customer parameters and its meeting, renders the
 * unpaid template and files a reminder. Each loaded order is removed from the set once it is
 * handled, whether or not a reminder was filed.
 */
package com.syrizo.scrm.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.common.constant.OrderNotifyConstant;
import com.syrizo.scrm.common.service.NotificationSettingService;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.NotificationConfigDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.TemplateReplaceUtil;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderNotifyDto;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.order.service.GoodsOrderService;
import com.syrizo.scrm.order.service.OrderNotificationService;
import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindBizTypeEnum;
import com.syrizo.scrm.remind.dto.req.RemindDetailReqDto;
import com.syrizo.scrm.remind.dto.req.RemindTypeEnum;
import com.syrizo.scrm.remind.service.RemindService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class OrderNotificationServiceImpl implements OrderNotificationService {

    private static final Logger log = LoggerFactory.getLogger(OrderNotificationServiceImpl.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private NotificationSettingService notificationSettingService;

    @Resource
    private GoodsOrderEsService goodsOrderEsService;
    @Resource
    private MeetingMapper meetingMapper;
    @Resource
    private ParamEncryService paramEncryService;
    @Autowired
    private RemindService remindService;
    @Autowired
    private GoodsOrderService goodsOrderService;

    /**
     * The message template whose placeholders buildNotifyContent fills; {timeout} is filled
     * separately, with the delay in minutes.
     */
    @Value("${notify.pay.unpaid}")
    private String unpaidNotifyTemplate;

    /**
     * The protocol followed by the manager domain, used as the base of the customer-detail link in
     * reminders.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmManagerHost;

    /**
     * The sorted-set key is this prefix plus bizId. Members are order ids, and scores are creation
     * times in milliseconds minus OrderNotifyConstant.START_SCORE.
     */
    private static final String KEY_PREFIX = "OVERTIME_LIMIT_PREFIX_OVERTIME_ORDER_";
    
    @Autowired
    private SettingService settingService;

    @Override
    public void startTask() {
        // Each config covers one merchant and is handled on its own, but an exception thrown for
        // one config ends the loop for the configs after it.
        List<NotificationConfigDto> configDtos = notificationSettingService.notifyConfigList();
        for (NotificationConfigDto configDto : configDtos) {
            endTimeNotify(configDto);
        }
    }

    private void endTimeNotify(NotificationConfigDto config) {
        // A merchant without a configured delay gets no reminders, and its set is left untouched.
        if (Objects.isNull(config) || Objects.isNull(config.getDelay())) {
            log.warn("当前商家未配置订单超时通知: config{}", config);
            return;
        }

        String key = KEY_PREFIX + config.getBizId();
        // This uses the same offset as addOrder, so the current time and the stored creation times
        // are compared on one scale.
        Long baseScore = System.currentTimeMillis() - OrderNotifyConstant.START_SCORE;
        log.info("【orderNotificationService】 bizId:{}; redisKey:{}", JSON.toJSONString(config.getBizId()), key);

        // 超时时长，单位转换：分钟转毫秒
        Long overtimeLimit = config.getDelay() * 60 * 1000L;
        // Returns early while the time elapsed since START_SCORE is still shorter than the delay,
        // which would otherwise make the upper bound negative.
        if (baseScore < overtimeLimit) {
            return;
        }

        // Orders created at or before now minus the delay qualify. For example, a delay of 30
        // gives 30*60*1000 = 1,800,000 ms, so an order stored 31 minutes ago scores below maxScore
        // and is picked up, while one stored 29 minutes ago is not.
        Long maxScore = baseScore - overtimeLimit;
        // Offset 0 and count 100 cap each run at 100 orders per merchant, oldest first. Handled
        // orders leave the set, so later runs reach the rest. Scores below 0 are never selected.
        Set<String> orderSetsStr = redisTemplate.opsForZSet().rangeByScore(key, 0, maxScore, 0, 100);
        if (CollectionUtils.isEmpty(orderSetsStr)) {
            return;
        }

        List<String> orderList = orderSetsStr.stream().collect(Collectors.toList());
        notification(orderList, config);

    }


    private void notification(List<String> orderList, NotificationConfigDto config) {
        // Ids missing from the returned map are not visited, so they stay in the set and are
        // fetched again on the next run. When nothing is found, the whole batch stays.
        Map<String, OrderEsModel> esModelMap = goodsOrderEsService.queryOrderByOrderIds(orderList, 0, orderList.size());

        if (MapUtils.isEmpty(esModelMap)) {
            log.error("【orderNotificationService】 缓存中有订单号，es中为查询到订单信息 orderIdStr:{},bizId:{}", JSON.toJSONString(orderList), config.getBizId());
            return;
        }

        for (OrderEsModel orderEsModel : esModelMap.values()) {
            // The merchant's delay is passed on so that it can fill {timeout} in the message.
            notifyOrderWeworkUser(orderEsModel, config.getBizId(), config.getDelay());
        }
    }

    /**
     * Each early return below removes the order, so an order that cannot be resolved is not
     * retried. The success path removes the order only after addRemind returns, so an exception
     * there leaves the order queued for the next run.
     */
    private void notifyOrderWeworkUser(OrderEsModel orderEsModel, Long bizId, Integer delay) {
        ExtInfo extInfo = orderEsModel.getExtInfo();
        log.info("notifyOrderWeworkUser job:orderId:{}, bizId:{}",orderEsModel.getOrderId(),bizId);
        // Without ext info no staff member can be resolved, so the order is removed from the pending set.
        if (Objects.isNull(extInfo) || StringUtils.isBlank(extInfo.getCustomerStr())) {
            log.warn("【orderNotificationService】 es中没有找到对应的extInfo orderId:{},bizId:{}", orderEsModel.getOrderId(), bizId);
            removeByOrderId(bizId, orderEsModel.getOrderId());
            return;
        }

        MeetingParams meetingParams = paramEncryService.getMeetingParamsByNum(extInfo.getCustomerStr());
        if (Objects.isNull(meetingParams)) {
            log.warn("【orderNotificationService】 es中没有找到对应的 MeetingParams orderId:{}", orderEsModel.getOrderId());
            removeByOrderId(bizId, orderEsModel.getOrderId());
            return;
        }
        String weworkUserNum = meetingParams.getWeworkUserNum();
        // A blank number or -1 is treated as having no staff member to notify.
        if (StringUtils.isBlank(weworkUserNum) || StringUtils.equals(weworkUserNum, "-1")) {
            log.warn("【orderNotificationService】es中的加密参数未找到业绩归谁人：orderId: {};meeting:{}", orderEsModel.getOrderId()
                    , meetingParams);
            removeByOrderId(bizId, orderEsModel.getOrderId());
            return;
        }

        // The reminder takes bizId and corpId from this meeting, so a missing meeting row drops
        // the order.
        Meeting meeting = meetingMapper.selectByPrimaryKey(meetingParams.getMeetingId());
        if (Objects.isNull(meeting)) {
            log.warn("【orderNotificationService】 meeting not found orderId:{}, meetingId:{}", orderEsModel.getOrderId(), meetingParams.getMeetingId());
            removeByOrderId(bizId, orderEsModel.getOrderId());
            return;
        }

        RemindDetailReqDto remindDetailReqDto = new RemindDetailReqDto();
        remindDetailReqDto.setWeworkUserNum(weworkUserNum);
        remindDetailReqDto.setSendTime(new Date());
        remindDetailReqDto.setExtraType(1);

        String remind = buildNotifyContent(orderEsModel, unpaidNotifyTemplate, bizId);
        // {timeout} is not in buildNotifyContent's parameter map, so it is filled here with the
        // delay in minutes, for example 30.
        if(remind.contains("{timeout}")){
            remind = remind.replace("{timeout}",String.valueOf(delay));
        }
        log.info("未支付通知 job:weworkNum:{}, orderInfo:{}, bizId:{}, remind:{}",
                weworkUserNum,  orderEsModel.getOrderId(),
                bizId, remind);
        // The reminder's bizId and corpId come from the meeting row, not from the merchant config
        // being processed.
        AddRemindReqDto remindReqDto = new AddRemindReqDto(-1L, meeting.getBizId(), meeting.getCorpId(), RemindBizTypeEnum.ORDER_BIZ.getValue()
                , RemindTypeEnum.SINGLE_REMIND.getValue(), remind, orderEsModel.getOrderId(),
                -1L,1, Lists.newArrayList(remindDetailReqDto));
        remindService.addRemind(remindReqDto);

        removeByOrderId(bizId, orderEsModel.getOrderId());
    }


    @Override
    public void addOrder(Long bizId, Date createTime, String orderId) {
        log.info("【orderNotificationService】 add order,bizId:{},createTime:{},orderid:{}",bizId,createTime,orderId);
        String key = KEY_PREFIX + bizId;
        long scoure = createTime.getTime() - OrderNotifyConstant.START_SCORE;
        redisTemplate.opsForZSet().add(key,orderId,scoure);
    }

    @Override
    public void removeByOrderId(Long bizId, String orderId) {
        log.info("【orderNotificationService】,remove order by id,bizId:{},orderId:{}",bizId,orderId);
        String key = KEY_PREFIX + bizId;
        redisTemplate.opsForZSet().remove(key,orderId);
    }

    /**
     * Builds the placeholder map from the order's notify model and renders the template with it.
     */
    private String buildNotifyContent(final OrderEsModel orderEsModel, final String template, final Long bizId){
        OrderNotifyDto notifyModel = goodsOrderService.buildOrderNotifyModel(orderEsModel, bizId);
        notifyModel.wrapNull();

        // A concurrent map rejects null values with a NullPointerException, so every value put
        // here must be non-null; the derived values fall back to "--" or an empty string.
        Map<String, String> params = Maps.newConcurrentMap();
        params.put("{orderTitle}", notifyModel.getOrderTitle());
        params.put("{name}", notifyModel.getCustomer());
        params.put("{wechat}", notifyModel.getWechatName());
        params.put("{orderId}", notifyModel.getOrderId());
        String orderAmountStr = "--";
        if (notifyModel.getOrderAmount() != null) {
            // The amount is divided by 10000 and kept to two decimals with HALF_DOWN: 1234567
            // gives 123.46, while an exact half such as 1234550 (123.455) rounds down to 123.45.
            orderAmountStr = BigDecimal.valueOf(notifyModel.getOrderAmount().longValue())
                    .divide(BigDecimal.valueOf(10000), 2, RoundingMode.HALF_DOWN).toString();
        }
        params.put("{orderAmount}", orderAmountStr);
        params.put("{product}", notifyModel.getProduct());
        String phone = notifyModel.getPhone();
        // Whether the phone is masked is decided by the bizId on the notify model, not by the
        // bizId argument.
        if(settingService.getMobileEncrypt(notifyModel.getBizId())) {
            phone = MobileUtils.encryptMobile(notifyModel.getPhone());
        }
        params.put("{phone}", phone);
        String orderTimeStr = "--";
        if (notifyModel.getOrderTime() != null) {
            orderTimeStr = DateUtil.dateToDateString(new Date(notifyModel.getOrderTime()));
        }
        params.put("{orderTime}", orderTimeStr);
        // The salesperson placeholder is always rendered as "--".
        params.put("{saleman}", "--");
        String customerDetail;
        // The link is built only when both contactId and corpId are present; otherwise the
        // placeholder renders empty.
        if (notifyModel.getContactId() != null && notifyModel.getCorpId() != null) {
            customerDetail = MessageFormat.format("<a href=\"{0}/clientSide?contactId={1}&corpId={2}\"" +
                    ">客户详情</a>", scrmManagerHost, notifyModel.getContactId(), notifyModel.getCorpId());
        } else {
            customerDetail = StringUtils.EMPTY;
        }
        params.put("{customerDetail}", customerDetail);

        return TemplateReplaceUtil.render(template, params);
    }
}

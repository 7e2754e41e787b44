/*
 * Sends a work-messaging notice when an order is paid. sendPaySuccessNotify loads the business's
 * pay-notification config and collects recipient user ids from the target-type bit flags. It
 * renders the configured template with order and customer details and hands the '|'-joined
 * recipients to the remind service. Along the way, buildNotifyContent fills gaps in the passed DTO
 * in place, using customer-center services to find the customer number, contact id, contact name
 * and customer name, before substituting placeholders.
 */
package com.syrizo.scrm.order.service.impl;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Maps;
import com.syrizo.scrm.common.enums.OrderNotifyTargetType;
import com.syrizo.scrm.common.enums.OrderNotifyType;
import com.syrizo.scrm.common.service.NotificationSettingService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.NotificationConfigDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.TemplateReplaceUtil;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.order.dto.OrderNotifyDto;
import com.syrizo.scrm.order.service.OrderPayNotificationService;
import com.syrizo.scrm.remind.service.RemindService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OrderPayNotificationServiceImpl implements OrderPayNotificationService {

    private static final Logger log = LoggerFactory.getLogger(OrderPayNotificationServiceImpl.class);
    @Autowired
    private NotificationSettingService notificationSettingService;
    @Autowired
    private RemindService remindService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private SettingService settingService;

    /**
     * Template text from the notify.pay.paid property; buildNotifyContent replaces its
     * {placeholder} tokens.
     */
    @Value("${notify.pay.paid}")
    private String paidNotifyTemplate;
    /**
     * Protocol plus manager domain, concatenated with no separator; used as the prefix of the
     * customer-detail link.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmManagerHost;

    /**
     * Nothing is sent when the config is absent, unreadable or switched off; otherwise a message
     * goes out even when no recipient id was resolved.
     */
    @Override
    public void sendPaySuccessNotify(OrderNotifyDto orderNotifyDto) {

        log.info("sendPaySuccessNotify,orderNotify:{}", orderNotifyDto);
        // Numbers need a database lookup to become user ids, while bound users already carry an
        // id; both sets drop duplicates.
        Set<String> targetWeworkNum = new HashSet<>();
        Set<String> targetWeworkIds = new HashSet<>();
        // Business's corp id, the first argument of the final sendMsg call.
        String corpId = scrmBizService.getById(orderNotifyDto.getBizId()).getCorpId();

        // 配置信息
        NotificationConfigDto config = getNotificationConfigDto(orderNotifyDto.getBizId());
        // A null config covers three cases (read failure, no matching type, open == 0), all of
        // which end the method here.
        if (config == null) {
            return;
        }

        // 邀约老师
        if ((config.getTargetType() & OrderNotifyTargetType.INVITE.getValue()) != 0
                && StringUtils.isNotEmpty(orderNotifyDto.getInviteNum())) {
            // targetType is a bit mask and each recipient kind is tested on its own, so a mask
            // with both the INVITE and DESIGNATE bits set adds the inviter number and the
            // designated list.
            targetWeworkNum.add(orderNotifyDto.getInviteNum());
        }

        // 绑定老师
        if ((config.getTargetType() & OrderNotifyTargetType.BIND.getValue()) != 0 && orderNotifyDto.getBindUserId() != null) {
            // The bound user is added only if they have a non-blank work user id; no number lookup
            // is needed for them.
            User user = userMapper.getUserInfoById(orderNotifyDto.getBindUserId());
            // 绑定了企业微信账号
            if (StringUtils.isNotBlank(user.getWeworkUserId())) {
                targetWeworkIds.add(user.getWeworkUserId());
            }
        }

        // 指定人
        if ((config.getTargetType() & OrderNotifyTargetType.DESIGNATE.getValue()) != 0) {
            // targets is a comma-separated list of numbers: "a,b" adds "a" and "b", and a number
            // already present collapses in the set.
            targetWeworkNum.addAll(Arrays.asList(config.getTargets().split(",")));
        }

        // 上面如果收集了num, 则查询数据库拿到weworkUserId
        if (!targetWeworkNum.isEmpty()) {
            // One query resolves all collected numbers; numbers with no matching user are dropped
            // without notice.
            List<WeworkUser> weworkUserList = weworkUserMapper.queryInfoListByNums(targetWeworkNum);
            if (!weworkUserList.isEmpty()) {
                targetWeworkIds.addAll(weworkUserList.stream().map(WeworkUser::getWeworkUserId).collect(Collectors.toList()));
            }
        }

        log.info("sendPaySuccessNotify, orderId:{}, corpId:{}, targetWeworkNum:{}, targetWeworkIds:{}, config:{}",
                orderNotifyDto.getOrderId(), corpId, targetWeworkNum, targetWeworkIds, config);

        // 填充模板，内容
        String content = buildNotifyContent(orderNotifyDto, paidNotifyTemplate);

        // After logging, the ids are joined with '|', e.g. {u1, u2} becomes "u1|u2", and sent with
        // the rendered content.
        log.info("sendPaySuccessNotify, orderId:{}, content:{}", orderNotifyDto.getOrderId(), content);

        // 发送通知
        remindService.sendMsg(corpId, String.join("|", targetWeworkIds), content);

    }


    /**
     * Returns the first config of type MEETING_FINISH_PAY for the business. Returns null when
     * reading fails, when none matches, or when open is 0.
     */
    private NotificationConfigDto getNotificationConfigDto(Long bizId) {
        NotificationConfigDto config = null;

        List<NotificationConfigDto> configDtos;
        try {
            // Any exception is logged and turned into null, so sendPaySuccessNotify returns
            // quietly instead of propagating it.
            configDtos = notificationSettingService.getConfig(bizId);
        } catch (Exception e) {
            log.error("读取通知配置失败 bizId:{}", bizId, e);
            return null;
        }
        for (NotificationConfigDto configDto : configDtos) {
            if (configDto.getType() == OrderNotifyType.MEETING_FINISH_PAY.getValue()) {
                config = configDto;
                break;
            }
        }
        if (config == null) {
            log.error("未找到对应的通知配置 bizId:{}", bizId);
            return null;
        }
        // Only 0 counts as disabled; any other value is treated as enabled.
        if (config.getOpen() == 0) {
            log.info("通知未开启 config:{}", config);
            return null;
        }
        return config;
    }

    /**
     * Mutates notifyDto before rendering. The order matters: customer is defaulted to the original
     * wechat name before lookups. So the customer-detail name is fetched only when that default is
     * also blank, and a wechat name found later at the contact step does not change customer.
     */
    private String buildNotifyContent(OrderNotifyDto notifyDto, String template) {
        if (notifyDto.getCustomer() == null) {
            notifyDto.setCustomer(notifyDto.getWechatName());
        }
        // Stored on the DTO because the customer-detail link needs both corp id and contact id.
        String corpId = scrmBizService.getById(notifyDto.getBizId()).getCorpId();
        notifyDto.setCorpId(corpId);
        String customerNum = notifyDto.getCustomerNum();
        if (StringUtils.isEmpty(customerNum)) {
            // The customer number comes from the phone when the DTO has none; if it is still
            // blank, every customer-center lookup below is skipped.
            customerNum = ccCustomerNumService.getCustomerNumByMobile(notifyDto.getBizId(), notifyDto.getPhone());
        }
        if (StringUtils.isNotBlank(customerNum)) {
            if (StringUtils.isBlank(notifyDto.getContactId())) {
                String weworkContactId = ccCustomerNumService.getWeworkContactId(notifyDto.getBizId(), customerNum);
                // The looked-up id is stored even when blank, replacing the blank value already
                // there.
                notifyDto.setContactId(weworkContactId);
                if (StringUtils.isNotBlank(weworkContactId)) {
                    WeworkContact weworkContact = weworkContactMapper.queryContactByContactId(corpId, weworkContactId);
                    if (weworkContact != null) {
                        notifyDto.setWechatName(weworkContact.getName());
                    }
                }
            }
            if (StringUtils.isBlank(notifyDto.getCustomer())) {
                CustomerDetailResp detailResp = ccCustomerDetailService.queryCustomerDetail(notifyDto.getBizId(), customerNum);
                notifyDto.setCustomer(detailResp.getName());
            }
        }
        // 如果存在为null的，填充为"--"
        notifyDto.wrapNull();

        // Keys include the braces, matching the tokens in the template. The map from
        // Maps.newConcurrentMap rejects null values, so wrapNull has to run first.
        Map<String, String> params = Maps.newConcurrentMap();
        params.put("{orderTitle}", notifyDto.getOrderTitle());
        params.put("{name}", notifyDto.getCustomer());
        params.put("{wechat}", notifyDto.getWechatName());
        params.put("{orderId}", notifyDto.getOrderId());
        String orderAmountStr = "--";
        // longValue drops any fraction, then the value is divided by 10000 to two decimals with
        // HALF_DOWN: 1234567 gives 123.46, while an exact half, 1234550 (123.455), gives 123.45.
        if (notifyDto.getOrderAmount() != null) {
            orderAmountStr = BigDecimal.valueOf(notifyDto.getOrderAmount().longValue()).divide(BigDecimal.valueOf(10000L), 2,
                    RoundingMode.HALF_DOWN).toString();
        }
        params.put("{orderAmount}", orderAmountStr);
        params.put("{product}", notifyDto.getProduct());
        String phone = notifyDto.getPhone();
        // When the business has mobile encryption on, the phone is masked in the message.
        if (settingService.getMobileEncrypt(notifyDto.getBizId())) {
            phone = MobileUtils.encryptMobile(notifyDto.getPhone());
        }
        params.put("{phone}", phone);
        String orderTimeStr = "--";
        if (notifyDto.getOrderTime() != null) {
            // orderTime is read as epoch milliseconds.
            orderTimeStr = DateUtil.dateToDateString(new Date(notifyDto.getOrderTime().longValue()));
        }
        params.put("{orderTime}", orderTimeStr);
        params.put("{saleman}", notifyDto.getWeworkUserName());
        String customerDetail;
        // The link is added only when both ids are non-null; otherwise the placeholder renders as
        // empty text.
        if (notifyDto.getContactId() != null && notifyDto.getCorpId() != null) {
            customerDetail = MessageFormat.format("<a href=\"{0}/clientSide?contactId={1}&corpId={2}\">客户详情</a>",
                    scrmManagerHost, notifyDto.getContactId(), notifyDto.getCorpId());
        } else {
            customerDetail = "";
        }
        params.put("{customerDetail}", customerDetail);

        return TemplateReplaceUtil.render(template, params);
    }

}

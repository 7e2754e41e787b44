/*
 * Logs in a user of a random business before each test, saves order-pay notification configs
 * through NotificationSettingService, and reads them back through getConfig, notifyConfigList and
 * the setting table. A business's configs are kept as one setting row that each save overwrites.
 * Types missing from the saved list come back filled with defaults. An invalid entry fails the
 * whole save, while each refund reason saved through SettingService.modSetting adds its own row.
 */
package com.syrizo.scrm.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.OrderNotifyTargetType;
import com.syrizo.scrm.common.enums.OrderNotifyType;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.dto.NotificationConfigDto;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Order-pay notification settings (NotificationSettingServiceImpl) stored through SettingServiceImpl. */
@SpringBootTest(classes = Main.class)
class NotificationSettingServiceImplTest {
    @Autowired NotificationSettingService notificationSettingService;
    @Autowired SettingService settingService;
    @Autowired SettingMapper settingMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * JUnit creates a fresh instance for each test, so each test gets its own business and corp
     * id.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    final String corpId = "wwset" + bizId;

    @BeforeEach
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(8L);
        user.setBizId(bizId);
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    NotificationConfigDto config(OrderNotifyType type, int open, String targets) {
        NotificationConfigDto c = new NotificationConfigDto(null, open, type.getValue());
        c.setTargets(targets);
        return c;
    }

    Map<Integer, NotificationConfigDto> read() {
        // toMap throws on a repeated type, so reading also checks that each type appears only
        // once.
        return notificationSettingService.getConfig(bizId).stream().collect(Collectors.toMap(NotificationConfigDto::getType, Function.identity()));
    }

    boolean listed() {
        // True when notifyConfigList has an entry for this business.
        return notificationSettingService.notifyConfigList().stream().anyMatch(c -> Long.valueOf(bizId).equals(c.getBizId()));
    }

    @Test
    void savedConfigIsReadBackWithNamesAndDefaults() {
        // Each member's num is its name plus bizId; the saved targets are nums, and getConfig
        // turns them back into names.
        for (String n : new String[] {"甲", "乙"}) {
            WeworkUser u = new WeworkUser();
            u.setCorpId(corpId);
            u.setNum(n + bizId);
            u.setName(n);
            weworkUserMapper.insertSelective(u);
        }
        notificationSettingService.setConfig(Collections.singletonList(config(OrderNotifyType.NO_PAY, 1, "甲" + bizId + ",乙" + bizId)));
        Map<Integer, NotificationConfigDto> got = read();
        // Only one type was saved, yet three come back, the others filled with defaults; the
        // target names keep the order of the saved nums.
        assertEquals(3, got.size());
        assertEquals("甲,乙", got.get(OrderNotifyType.NO_PAY.getValue()).getTargetNames());
        assertEquals(bizId, got.get(OrderNotifyType.NO_PAY.getValue()).getBizId());
        // The unsaved MEETING_FINISH_PAY entry carries the INVITE target type by default.
        assertEquals(OrderNotifyTargetType.INVITE.getValue(), got.get(OrderNotifyType.MEETING_FINISH_PAY.getValue()).getTargetType());
        assertTrue(listed());

        // a second save replaces the whole list in the same row
        notificationSettingService.setConfig(Collections.singletonList(config(OrderNotifyType.MEETING_FINISH_PAY, 0, null)));
        got = read();
        assertEquals(0, got.get(OrderNotifyType.MEETING_FINISH_PAY.getValue()).getOpen());
        // NO_PAY, absent from this save, now reads as closed, and with no open type left the
        // business drops out of notifyConfigList.
        assertEquals(0, got.get(OrderNotifyType.NO_PAY.getValue()).getOpen());
        assertFalse(listed());
        Setting probe = new Setting();
        probe.setBizId(bizId);
        // Both saves wrote to the same single row for the business.
        assertEquals(1, settingMapper.select(probe).size());
    }

    @Test
    void invalidEntriesSaveNothingAndRefundReasonsAccumulate() {
        NotificationConfigDto bad = config(OrderNotifyType.NO_PAY, 1, null);
        bad.setType(9);
        // Type 9 matches no OrderNotifyType, so the save throws and stores no ORDER_PAY_NOTIFY
        // setting at all.
        assertThrows(IllegalArgumentException.class, () -> notificationSettingService.setConfig(Collections.singletonList(bad)));
        assertEquals(null, settingService.getSettingDetail(bizId, SettingEnum.ORDER_PAY_NOTIFY.getName()));

        SettingReqDto reason = new SettingReqDto();
        reason.setParamName(SettingEnum.REFUND_REASON.getName());
        reason.setParamValue("不想要了");
        // The request carries no business id, yet the rows are found under bizId, so modSetting
        // takes the business from the login.
        settingService.modSetting(reason);
        reason.setParamValue("买错了");
        settingService.modSetting(reason);
        Setting probe = new Setting();
        probe.setBizId(bizId);
        List<Setting> rows = settingMapper.select(probe);
        // Unlike the notify config, each refund reason adds a row, so two values give two rows
        // typed with the REFUND_REASON id.
        assertEquals(2, rows.size());
        assertEquals(Long.valueOf(SettingEnum.REFUND_REASON.getId()), rows.get(0).getType());
    }
}

/*
 * Checks call-record reads for the logged-in user's business: by customer phone numbers with
 * paging and newest first, and by record number. A random biz id per instance keeps this run's
 * rows apart from others. TestLogin stores the user info in Redis under the key prefix, so the
 * service sees that business as current. Three calls are seeded for the business and a fourth for
 * another business with a shared phone, which must not appear.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.ScrmCallService;
import com.syrizo.scrm.common.service.dto.AppCallRespDto;
import com.syrizo.scrm.common.service.dto.resp.CallRecordDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** ScrmCallServiceImpl reads the call records of the logged-in user's business, by customer phone or by record num. */
@SpringBootTest(classes = Main.class)
class ScrmCallServiceImplTest {
    @Autowired ScrmCallService scrmCallService;
    @Autowired CallRecordMapper callRecordMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Random within a ten-digit range, so rows left by other runs in the same tables are very
     * unlikely to share it.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);

    CallRecord call(long biz, String phone, int minutesAgo, int duration) {
        CallRecord r = new CallRecord();
        // Record numbers reuse the uid helper from CustomerCenterServiceImplTest so each is
        // unique.
        r.setNum("c" + CustomerCenterServiceImplTest.uid());
        r.setBizId(biz);
        r.setCustomerPhone(phone);
        r.setCallDuration(duration);
        r.setVoiceUrl("voice/" + r.getNum());
        // minutesAgo is multiplied by a long, so 30 gives 1,800,000 ms before now with no int
        // overflow.
        r.setCreateTime(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
        callRecordMapper.insertSelective(r);
        return r;
    }

    @Test
    void recordsByPhoneNewestFirstAndByNum() {
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(bizId + 1);
        info.setBizId(bizId);
        // Must run before recordList, which takes the business from the logged-in user.
        TestLogin.login(redisTemplate, prefix, info);
        CallRecord old = call(bizId, "13800000001", 30, 10);
        CallRecord mid = call(bizId, "13800000002", 20, 20);
        CallRecord last = call(bizId, "13800000001", 10, 30);
        // The newest call of all, but for bizId + 1; the count of 3 below shows it was filtered
        // out.
        call(bizId + 1, "13800000001", 5, 40);

        PageDto page = new PageDto();
        page.setPageSize(2);
        // Page size 2 over three matching rows: page 1 holds last and mid, and page 2 holds old.
        AppCallRespDto resp = scrmCallService.recordList(Arrays.asList("13800000001", "13800000002"), page);
        assertEquals(Arrays.asList(last.getNum(), mid.getNum()),
                resp.getCallRecordDtoList().stream().map(CallRecordDto::getNum).collect(Collectors.toList()));
        // recordList writes the total and the current page's row count back into the PageDto
        // passed in.
        assertEquals(3, page.getCount());
        assertEquals(2, page.getCurPageCount());
        assertEquals(30, resp.getCallRecordDtoList().get(0).getCallDuration());
        page.setPageNum(2);
        assertEquals(Collections.singletonList(old.getNum()), scrmCallService.recordList(Arrays.asList("13800000001", "13800000002"), page)
                .getCallRecordDtoList().stream().map(CallRecordDto::getNum).collect(Collectors.toList()));

        CallRecordDto byNum = scrmCallService.recordList(Collections.singletonList(mid.getNum())).get(0);
        assertEquals(Arrays.asList(mid.getNum(), "voice/" + mid.getNum(), 20), Arrays.asList(byNum.getNum(), byNum.getVoiceUrl(), byNum.getCallDuration()));
        // An empty number list gives an empty result, not an error.
        assertTrue(scrmCallService.recordList(Collections.emptyList()).isEmpty());
    }
}

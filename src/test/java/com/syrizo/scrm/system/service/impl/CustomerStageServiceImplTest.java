/*
 * Exercises CustomerStageService inside the running Spring context, and each addOrMod call hands
 * over the full list of stages the corp should have, so a stage or reason the call leaves out is
 * expected to be soft-deleted. Each test logs in user 7 under a random business id in setUp, so
 * stages from earlier runs do not appear in this run's list(). Results are read back through
 * list(), and rows that are gone from that list are checked directly through the two mappers.
 */
package com.syrizo.scrm.system.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.system.dto.request.CustomerStageModReqDto;
import com.syrizo.scrm.system.dto.response.CustomerStageReasonDto;
import com.syrizo.scrm.system.dto.response.CustomerStageRespDto;
import com.syrizo.scrm.system.service.CustomerStageService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** A corp's customer stages and their end reasons, replaced as a whole list (CustomerStageServiceImpl). */
@SpringBootTest(classes = Main.class)
class CustomerStageServiceImplTest {
    @Autowired CustomerStageService stageService;
    @Autowired CustomerStageMapper stageMapper;
    @Autowired CustomerStageReasonMapper reasonMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Key prefix that TestLogin.login takes together with redisTemplate to record the login.
     */
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Random ten-digit id (between 1e9 and 9e9). JUnit makes one test instance per test method, so
     * every test gets its own business, and its stages stay apart from other tests and earlier
     * runs.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);

    /**
     * Every service call needs a logged-in user, because addOrMod and list take no business id.
     * User id 7 set here is the value later checked as updateBy.
     */
    @BeforeEach
    void setUp() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(7L);
        user.setBizId(bizId);
        user.setCorpId("wwstage" + bizId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    /**
     * Builds one request row. The reasons list stays null unless at least one reason text is
     * given, and each reason is made without a stageReasonId, so the service treats it as new. For
     * example, stage(null, 2, name, null, 3, 0) gives a type-2 stage with no reasons list at all.
     */
    static CustomerStageModReqDto stage(Long id, int type, String name, String value, int order, int unableMod, String... reasons) {
        CustomerStageModReqDto dto = new CustomerStageModReqDto();
        dto.setId(id);
        dto.setType(type);
        dto.setStageName(name);
        dto.setStageValue(value);
        dto.setOrder(order);
        dto.setUnableMod(unableMod);
        if (reasons.length > 0) {
            dto.setReasons(Arrays.stream(reasons).map(r -> {
                CustomerStageReasonDto reason = new CustomerStageReasonDto();
                reason.setReason(r);
                return reason;
            }).collect(Collectors.toList()));
        }
        return dto;
    }

    @Test
    void stagesAndReasonsAreAddedChangedAndDropped() {
        // Three new stages, all with null ids. The assertions that follow expect list() to return
        // them in the order of their order values 1, 2, 3.
        stageService.addOrMod(Arrays.asList(stage(null, 1, "初次接触", "10%", 1, 0), stage(null, 1, "已成单", "100%", 2, 1),
                stage(null, 2, "流失", null, 3, 0)));
        List<CustomerStageRespDto> stages = stageService.list();
        assertEquals(Arrays.asList("初次接触", "已成单", "流失"), stages.stream().map(CustomerStageRespDto::getStageName).collect(Collectors.toList()));
        assertEquals("10%", stages.get(0).getStageValue());
        assertEquals(1, stages.get(1).getUnableMod());
        // The ids assigned on insert are kept so that later calls update these same rows instead
        // of adding new ones.
        CustomerStageRespDto first = stages.get(0), won = stages.get(1), lost = stages.get(2);

        // the end stage gets its reasons once it has an id; the first stage is renamed
        stageService.addOrMod(Arrays.asList(stage(first.getId(), 1, "有意向", "20%", 1, 0), stage(won.getId(), 1, "已成单", "100%", 2, 1),
                stage(lost.getId(), 2, "流失", null, 3, 0, "价格高", "没需求")));
        // The same three ids are sent again. The first stage is expected to change in place, and
        // the type-2 stage gains two reasons, listed in the order they were given.
        stages = stageService.list();
        assertEquals("有意向", stages.get(0).getStageName());
        assertEquals("20%", stages.get(0).getStageValue());
        List<CustomerStageReasonDto> reasons = stages.get(2).getReasons();
        assertEquals(Arrays.asList("价格高", "没需求"), reasons.stream().map(CustomerStageReasonDto::getReason).collect(Collectors.toList()));

        // what the next list leaves out is soft-deleted, the reason kept is renamed in place
        CustomerStageModReqDto keepLost = stage(lost.getId(), 2, "流失", null, 3, 0, "不需要了");
        // The single reason gets the stored id of the second reason, so it becomes an update of
        // that row with new text. The first reason is absent from this list, so it is expected to
        // be soft-deleted.
        keepLost.getReasons().get(0).setStageReasonId(reasons.get(1).getStageReasonId());
        // The first stage is left out, and the won stage moves to order 1, so list() should now
        // return exactly two ids: won, then lost.
        stageService.addOrMod(Arrays.asList(stage(won.getId(), 1, "已成单", "100%", 1, 1), keepLost));
        stages = stageService.list();
        assertEquals(Arrays.asList(won.getId(), lost.getId()), stages.stream().map(CustomerStageRespDto::getId).collect(Collectors.toList()));
        assertEquals(1, stages.get(1).getReasons().size());
        assertEquals("不需要了", stages.get(1).getReasons().get(0).getReason());
        assertEquals(reasons.get(1).getStageReasonId(), stages.get(1).getReasons().get(0).getStageReasonId());
        // The dropped stage and reason are read through the mappers because list() no longer
        // returns them. isDeleted 1 marks the soft delete, and updateBy records the logged-in user
        // 7.
        assertEquals(1, stageMapper.queryStageByPrimaryKey(first.getId()).getIsDeleted());
        assertEquals(7L, stageMapper.queryStageByPrimaryKey(first.getId()).getUpdateBy());
        assertEquals(1, reasonMapper.selectByIds(Collections.singleton(reasons.get(0).getStageReasonId())).get(0).getIsDeleted());
        // The type-1 stage was sent without reasons, and list() is expected to give null for it,
        // not an empty list.
        assertNull(stages.get(0).getReasons());
    }

    /** A new end stage keeps the reasons it is added with. */
    @Test
    void aNewEndStageKeepsItsReasons() {
        // Here the reasons arrive while the end stage still has no id, so they must be saved in
        // the same call that creates the stage.
        stageService.addOrMod(Arrays.asList(stage(null, 1, "初次接触", "10%", 1, 0), stage(null, 2, "流失", null, 2, 0, "价格高", "没需求")));
        List<CustomerStageReasonDto> reasons = stageService.list().get(1).getReasons();
        assertEquals(Arrays.asList("价格高", "没需求"), reasons.stream().map(CustomerStageReasonDto::getReason).collect(Collectors.toList()));
    }

    @Test
    void stageRulesRefuseTheWholeList() {
        // Each refused call breaks exactly one rule. Eleven stages with distinct names and values
        // ("0%" to "10%") fail on count alone. The other calls are two stages sharing "10%", "已成单"
        // given type 2, "已成单" with unableMod 0, and a type-1 stage with no value.
        List<CustomerStageModReqDto> eleven = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            eleven.add(stage(null, 1, "阶段" + i, i + "%", i, 0));
        }
        assertThrows(IllegalArgumentException.class, () -> stageService.addOrMod(eleven));
        assertThrows(IllegalArgumentException.class, () -> stageService.addOrMod(Arrays.asList(stage(null, 1, "甲", "10%", 1, 0),
                stage(null, 1, "乙", "10%", 2, 0))));
        assertThrows(IllegalArgumentException.class, () -> stageService.addOrMod(Collections.singletonList(stage(null, 2, "已成单", null, 1, 0))));
        assertThrows(IllegalArgumentException.class, () -> stageService.addOrMod(Collections.singletonList(stage(null, 1, "已成单", "100%", 1, 0))));
        assertThrows(IllegalArgumentException.class, () -> stageService.addOrMod(Collections.singletonList(stage(null, 1, "甲", null, 1, 0))));
        // The list is still empty, so a refused call leaves no stage from its list behind.
        assertTrue(stageService.list().isEmpty());

        // a second "已成单" can't be added beside the stored one
        stageService.addOrMod(Collections.singletonList(stage(null, 1, "已成单", "100%", 1, 1)));
        Long won = stageService.list().get(0).getId();
        // The stored "已成单" is renamed while a new "已成单" is added. The request itself holds only
        // one stage of that name, yet it is refused, and the stored name is unchanged afterwards.
        assertThrows(IllegalArgumentException.class, () -> stageService.addOrMod(Arrays.asList(stage(won, 1, "成交", "100%", 1, 0),
                stage(null, 1, "已成单", "90%", 2, 1))));
        assertEquals("已成单", stageService.list().get(0).getStageName());
    }
}

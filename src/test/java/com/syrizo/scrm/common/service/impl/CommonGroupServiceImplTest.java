/*
 * Integration tests of the group, channel and stage services against the database and a
 * Redis-backed login. Each test instance draws a random business id, and login runs before every
 * test so the services see user 7 of that business with a corp id derived from it. Groups are
 * built with the channel-manager type. Channels and stages are inserted directly through their
 * mappers and then read back through the services, so results come only from this business's rows.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupTypeEnum;
import com.syrizo.scrm.common.service.CommonGroupService;
import com.syrizo.scrm.common.service.ScrmChannelService;
import com.syrizo.scrm.common.service.ScrmStageService;
import com.syrizo.scrm.common.service.dto.GroupDto;
import com.syrizo.scrm.common.service.dto.MoveGroupDto;
import com.syrizo.scrm.common.service.dto.resp.ChannelDto;
import com.syrizo.scrm.common.service.dto.resp.StageDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Groups (CommonGroupServiceImpl), the channels filed under them (ScrmChannelServiceImpl) and stages (ScrmStageServiceImpl). */
@SpringBootTest(classes = Main.class)
class CommonGroupServiceImplTest {
    /**
     * Every group built by group() carries this type, so add, mod, list and del all act on
     * channel-manager groups.
     */
    static final String TYPE = GroupTypeEnum.CAHNNEL_MANAGER.getCode();
    @Autowired CommonGroupService groupService;
    @Autowired ScrmChannelService channelService;
    @Autowired ScrmStageService stageService;
    @Autowired ChannelMapper channelMapper;
    @Autowired CustomerStageMapper stageMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * business id and sees no groups, channels or stages from another test.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);

    @BeforeEach
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(7L);
        user.setBizId(bizId);
        user.setCorpId("wwgroup" + bizId);
        // Runs before each test, so every service call in the test runs as this user and business.
        TestLogin.login(redisTemplate, prefix, user);
    }

    /**
     * A null id marks a new group. A null name in a list query applies no name filter, which is
     * how names() gets every group.
     */
    GroupDto group(String id, String name) {
        GroupDto g = new GroupDto();
        g.setId(id);
        g.setName(name);
        g.setType(TYPE);
        return g;
    }

    List<String> names() {
        return groupService.list(group(null, null)).stream().map(GroupDto::getName).collect(Collectors.toList());
    }

    @Test
    void groupsAreAddedRenamedFilledAndDeleted() {
        groupService.add(group(null, "高校"));
        groupService.add(group(null, "社会"));
        // The default group comes first although it was never added, followed by the added groups
        // in the order they were added.
        assertEquals(Arrays.asList("默认分组", "高校", "社会"), names());
        // The name "社" finds the "社会" group, so the list filter matches part of a name. The
        // returned id is then used as the group number in mod, move and del.
        String num = groupService.list(group(null, "社")).get(0).getId();
        groupService.mod(group(num, "企业"));

        MoveGroupDto move = new MoveGroupDto();
        move.setGroupId(num);
        move.setFkIds(Arrays.asList("ch1", "ch2"));
        // Files ch1 and ch2 under the renamed group. Moving ch1 to "default" afterwards takes it
        // back out, leaving only ch2 in "企业".
        groupService.move(move);
        move.setGroupId("default");
        move.setFkIds(Collections.singletonList("ch1"));
        groupService.move(move);
        assertEquals("企业", groupService.getRelGroup(bizId, "ch2").getName());
        // A channel in the default group gets back a group object with a null id, not a null
        // result.
        assertNull(groupService.getRelGroup(bizId, "ch1").getId());

        // Deleting fails while ch2 is still filed under the group. After relGroup is called for
        // ch2 with a null group argument, the same delete succeeds and the group drops out of the
        // list.
        assertThrows(IllegalArgumentException.class, () -> groupService.del(group(num, null)));
        groupService.relGroup(bizId, 7L, null, "ch2");
        groupService.del(group(num, null));
        assertEquals(Arrays.asList("默认分组", "高校"), names());
    }

    @Test
    void groupRules() {
        groupService.add(group(null, "高校"));
        // A duplicate name is rejected with IllegalArgumentException, while an unknown type fails
        // with BusinessException.
        assertThrows(IllegalArgumentException.class, () -> groupService.add(group(null, "高校")));
        GroupDto badType = group(null, "x");
        badType.setType("nosuch");
        assertThrows(BusinessException.class, () -> groupService.add(badType));
        // This name has 21 characters and is rejected, so the name length limit is below 21.
        assertThrows(IllegalArgumentException.class, () -> groupService.add(group(null, "一二三四五六七八九十一二三四五六七八九十一")));
        // Renaming an unknown id fails with BusinessException. Renaming to a name another group
        // already has fails with IllegalArgumentException, as the check below shows.
        assertThrows(BusinessException.class, () -> groupService.mod(group("nosuch", "y")));
        groupService.add(group(null, "社会"));
        String num = groupService.list(group(null, "社会")).get(0).getId();
        assertThrows(IllegalArgumentException.class, () -> groupService.mod(group(num, "高校")));
    }

    @Test
    void highSchoolChannelsComeFromTheirGroup() {
        groupService.add(group(null, "高校"));
        String num = groupService.list(group(null, "高校")).get(0).getId();
        Channel c1 = channel("北大", num);
        channel("清华", num);
        channel("街头", null);
        // Only the two channels whose group number is the "高校" group's id come back, in insertion
        // order. "街头" has no group and is left out.
        assertEquals(Arrays.asList("北大", "清华"), channelService.queryHighSchoolChannels(bizId).stream().map(ChannelDto::getName).collect(Collectors.toList()));
        // Lookups by number, by name, by ids and by numbers all resolve to c1, each scoped by the
        // business id.
        assertEquals(c1.getId(), channelService.getByNum(bizId, c1.getNum()).getId());
        assertEquals(c1.getId(), channelService.getByName(bizId, "北大").getId());
        assertEquals("北大", channelService.getNameByIds(bizId, Collections.singleton(c1.getId())).get(c1.getId()));
        assertEquals(c1.getId(), channelService.getIdByNums(bizId, Collections.singleton(c1.getNum())).get(c1.getNum()));
        assertEquals("北大", channelService.getNameByNums(bizId, Collections.singleton(c1.getNum())).get(c1.getNum()));
    }

    /**
     * Channel numbers are the name followed by the business id, e.g. "北大1234567890", so they are
     * unique per test business. Later assertions use c.getId(), so they rely on insertSelective
     * setting the generated id on c.
     */
    Channel channel(String name, String groupNum) {
        Channel c = new Channel();
        c.setBizId(bizId);
        c.setNum(name + bizId);
        c.setName(name);
        c.setGroupNum(groupNum);
        c.setIsEnabled(1);
        c.setIsDeleted(0);
        channelMapper.insertSelective(c);
        return c;
    }

    @Test
    void stagesAreIndexedEndingFirst() {
        CustomerStage s1 = stage("初始入库", 1, 1);
        CustomerStage s2 = stage("已成单", 1, 2);
        CustomerStage lost = stage("已输单", 2, 3);
        Map<Long, Integer> index = stageService.getStageIndex(bizId);
        // The type-2 stage comes first (index 0) although its order, 3, is the highest. The type-1
        // stages follow by order: s1 at 1, s2 at 2.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(index.get(lost.getId()), index.get(s1.getId()), index.get(s2.getId())));
        // First and last are taken from the type-1 stages only. The type-2 stage, with the highest
        // order, is not returned as the last stage.
        assertEquals(s1.getId(), stageService.getFirstStage(bizId).getId());
        assertEquals(s2.getId(), stageService.getLastStage(bizId).getId());
        assertEquals("已输单", stageService.getMapByIds(bizId, Arrays.asList(lost.getId(), s1.getId())).get(lost.getId()).getStageName());
        // Asking under a different business id returns null, so getById is scoped to the business.
        assertNull(stageService.getById(bizId + 1, s1.getId()));
        // Counting distinct ids shows that each of the three inserted stages appears once.
        assertEquals(3, stageService.getAllStage(bizId).stream().map(StageDto::getId).distinct().count());
    }

    CustomerStage stage(String name, int type, int order) {
        CustomerStage s = new CustomerStage();
        s.setBizId(bizId);
        s.setStageName(name);
        s.setType(type);
        s.setOrder(order);
        s.setIsDeleted(0);
        stageMapper.insertSelective(s);
        return s;
    }
}

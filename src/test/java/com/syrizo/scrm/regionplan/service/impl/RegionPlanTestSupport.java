/*
 * Base for the region plan tests. Before each test it inserts a fresh business with a unique corp
 * id and an operator user, then logs that user in through TestLogin with the Redis template and
 * key prefix. Helpers insert regions, members and channels, build plan, work-cycle and auto-pass
 * DTOs, read a plan back by num, and list its live codes as a sorted map. Two Kafka helpers take a
 * topic's end offsets before an action, then poll from that point for the expected record keys.
 */
package com.syrizo.scrm.regionplan.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.region.entity.RegionInfo;
import com.syrizo.scrm.dal.region.entity.RegionPlanQrcodeUser;
import com.syrizo.scrm.dal.region.mapper.RegionInfoMapper;
import com.syrizo.scrm.dal.region.mapper.RegionPlanQrcodeUserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDto;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * A business and its corp with a logged-in user; members placed in regions through their main department's
 * organization node, channels, and region plans made through the program's own add.
 */
public abstract class RegionPlanTestSupport {
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected UserMapper userMapper;
    @Autowired protected WeworkUserMapper weworkUserMapper;
    @Autowired protected OrganizationMapper organizationMapper;
    @Autowired protected RegionInfoMapper regionInfoMapper;
    @Autowired protected ChannelMapper channelMapper;
    @Autowired protected MarketingPlanMapper planMapper;
    @Autowired protected MarketingChannelMapper marketingChannelMapper;
    @Autowired protected MarketingQrcodeMapper qrcodeMapper;
    @Autowired protected RegionPlanQrcodeUserMapper qrcodeUserMapper;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") protected String prefix;

    /**
     * Set anew before each test; the insert helpers stamp rows with these so that tests stay apart
     * on a shared database.
     */
    protected Long bizId;
    protected String corpId;
    protected User user;
    protected CurrentUserInfo info;
    /**
     * Counts up within each test instance and gives every member's organization node a distinct
     * wework department id, which that member's main department then points at.
     */
    private int department;

    protected static String uid() {
        return CustomerCenterServiceImplTest.uid();
    }

    @BeforeEach
    void businessAndLogin() {
        BusinessCustomer biz = new BusinessCustomer();
        // A fresh corp id per test, so corpId queries don't pick up rows of other tests.
        biz.setCorpId("wwreg" + uid());
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        bizId = biz.getId();
        corpId = biz.getCorpId();
        user = new User();
        user.setBizId(bizId);
        user.setCorpId(corpId);
        user.setNum("u" + uid());
        user.setName("operator");
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        info = new CurrentUserInfo();
        info.setId(user.getId());
        info.setBizId(bizId);
        info.setCorpId(corpId);
        // Must come after the user insert, because the login info carries the generated user id.
        TestLogin.login(redisTemplate, prefix, info);
    }

    protected RegionInfo region(String name, String longitude, String latitude) {
        RegionInfo r = new RegionInfo();
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setName(name);
        r.setRegion(name);
        r.setLongitude(longitude);
        r.setLatitude(latitude);
        r.setIsDeleted(0);
        regionInfoMapper.insertSelective(r);
        return r;
    }

    /** A member whose main department is a node of the given region (null: a node of no region); answers its num. */
    protected String member(Long regionInfoId) {
        // Each member gets its own top-level node (pid 0) tied to the region, so no two members
        // share a department.
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(0L);
        o.setName("dept");
        // Pre-increment: the first member of a test gets department 1 and the next gets 2, and the
        // same value is used as the main department below.
        o.setWeworkDepartmentId(++department);
        o.setRegionInfoId(regionInfoId);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        w.setNum("w" + uid());
        w.setWeworkUserId("wu" + uid());
        // Name and avatar are built from the num; tests compare against these exact strings.
        w.setName("member " + w.getNum());
        w.setAvatar("http://avatar/" + w.getNum());
        w.setMainDepartment(department);
        w.setEnableQrcode(1);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        return w.getNum();
    }

    /** A channel of the business; answers its num. */
    protected Channel channel(String name) {
        Channel c = new Channel();
        c.setBizId(bizId);
        c.setCorpId(corpId);
        c.setNum("c" + uid());
        c.setName(name);
        c.setIsEnabled(1);
        c.setIsDeleted(0);
        channelMapper.insertSelective(c);
        return c;
    }

    protected static AutoPassDto autoPass(int isAutoPass, int type, String start, String end) {
        AutoPassDto a = new AutoPassDto();
        a.setIsAutoPass(isAutoPass);
        a.setType(type);
        a.setStartTime(start);
        a.setEndTime(end);
        return a;
    }

    /** An all-day plan of the members, with their auto pass on all day. */
    protected static RegionPlanDto allDay(List<String> members, String... channelNums) {
        RegionPlanDto p = new RegionPlanDto();
        p.setName("region " + uid());
        p.setStatisticType(1);
        p.setOnLineType(1);
        p.setWeworkUserIds(members);
        p.setAutoPass(autoPass(1, 1, null, null));
        p.setLimitAddFriend(0);
        // The varargs channel nums become the plan's channel list; members may be null, as the
        // time-line test passes them.
        p.setChannelIds(Arrays.asList(channelNums));
        p.setWeworkTagIds(new ArrayList<>());
        p.setAddFriendRemark("");
        FriendWelcomeDto welcome = new FriendWelcomeDto();
        welcome.setText("hi");
        p.setAddFriendWelcome(welcome);
        return p;
    }

    /** A time-line cycle of today holding now (start inclusive, end exclusive), or, elsewhere, a slot of today clear of now. */
    protected static WorkCycleDto cycle(boolean holdsNow, AutoPassDto autoPass, String... members) {
        LocalTime now = LocalTime.now();
        WorkCycleDto c = new WorkCycleDto();
        // Cycle days are ISO weekday numbers, 1 for Monday to 7 for Sunday, and this cycle holds
        // only today.
        c.setCycle(Collections.singleton(LocalDate.now().getDayOfWeek().getValue()));
        if (holdsNow) {
            // One hour either side of now, clamped to the day: at 14:20 it runs from 13:20 to
            // 15:20, at 00:40 from 00:00 to 01:40, and at 23:10 from 22:10 to 23:59.
            c.setStartTime(now.getHour() == 0 ? "00:00" : now.minusHours(1).format(HH_MM));
            c.setEndTime(now.getHour() == 23 ? "23:59" : now.plusHours(1).format(HH_MM));
        } else {
            // A slot on the other half of the day: before noon it is 22:00 to 23:00, and from noon
            // on it is 00:00 to 01:00, so now never falls inside it.
            c.setStartTime(now.getHour() < 12 ? "22:00" : "00:00");
            c.setEndTime(now.getHour() < 12 ? "23:00" : "01:00");
        }
        c.setWeworkUserIds(Arrays.asList(members));
        c.setAutoPass(autoPass);
        return c;
    }

    /**
     * This is a static field, so it is set when the class loads, before cycle can be called, even
     * though it is declared below that method.
     */
    protected static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    protected MarketingPlan plan(String num) {
        return planMapper.selectByNum(num);
    }

    /** The plan's live codes, keyed by "channelId/regionInfoId", each with its live members' nums. */
    protected Map<String, List<String>> codes(Long planId) {
        // If two codes share a key, the first one wins; TreeMap keeps the keys sorted, so map
        // equality does not depend on the order the query returns.
        return qrcodeMapper.getPlanGroupQrcodeByPlanId(planId).stream().collect(Collectors.toMap(
                q -> q.getChannelId() + "/" + q.getRegionInfoId(), q -> codeUsers(q), (a, b) -> a, TreeMap::new));
    }

    protected List<String> codeUsers(MarketingQrcode q) {
        // Member nums are sorted so they compare equal to sorted(...) whatever the stored order.
        return qrcodeUserMapper.queryPlanQrcodeUserList(q.getCorpId(), q.getPlanId(), q.getId()).stream()
                .map(RegionPlanQrcodeUser::getWeworkUserNum).sorted().collect(Collectors.toList());
    }

    protected MarketingChannel marketingChannel(Long planId, Long channelId) {
        // get() throws NoSuchElementException when the plan has no such channel, which fails the
        // test at once.
        return marketingChannelMapper.queryPlanOfChannel(corpId, planId).stream()
                .filter(c -> c.getChannelId().equals(channelId)).findFirst().get();
    }

    /** The topic's end offsets now, to read what comes after. */
    protected static Map<TopicPartition, Long> mark(String bootstrap, String topic) {
        try (KafkaConsumer<String, String> consumer = consumer(bootstrap)) {
            List<PartitionInfo> partitions = consumer.partitionsFor(topic); // a new broker makes the topic on this ask
            // Retries for up to 10 s while the topic still shows no partitions.
            for (long end = System.currentTimeMillis() + 10_000; partitions.isEmpty() && System.currentTimeMillis() < end; ) {
                partitions = consumer.partitionsFor(topic);
            }
            // Offsets are taken for every partition the topic has, so a record landing on any of
            // them after this point can be found.
            return consumer.endOffsets(partitions.stream()
                    .map(i -> new TopicPartition(topic, i.partition())).collect(Collectors.toList()));
        }
    }

    /** Whether records keyed by each of the keys reach the topic after the mark, within a few seconds. */
    protected static boolean sentSince(String bootstrap, Map<TopicPartition, Long> mark, Collection<String> keys) {
        // Keys are removed as their records arrive, and the check passes once none is left;
        // duplicate keys count once.
        Set<String> missing = new HashSet<>(keys);
        try (KafkaConsumer<String, String> consumer = consumer(bootstrap)) {
            // assign comes before seek, since Kafka only allows seek on partitions assigned to the
            // consumer.
            consumer.assign(mark.keySet());
            mark.forEach(consumer::seek);
            // Polls in 500 ms steps for at most about 10 s, stopping early once every key has been
            // seen.
            for (long end = System.currentTimeMillis() + 10_000; !missing.isEmpty() && System.currentTimeMillis() < end; ) {
                consumer.poll(Duration.ofMillis(500)).forEach(r -> missing.remove(r.key()));
            }
        }
        return missing.isEmpty();
    }

    private static KafkaConsumer<String, String> consumer(String bootstrap) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A random group id per consumer, so it shares no committed offsets with any other
        // consumer.
        p.put("group.id", "test-" + UUID.randomUUID());
        return new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer());
    }

    protected static List<String> sorted(String... nums) {
        // Sorted the same way as codeUsers, so expected and actual lists match whatever order the
        // arguments come in.
        return Arrays.stream(nums).sorted().collect(Collectors.toList());
    }
}

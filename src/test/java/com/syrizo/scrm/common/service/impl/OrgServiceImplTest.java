/*
 * Builds a small org tree for a fresh random business before each test and checks the org
 * services, the node cache and regions against it. setUp inserts a root with children A and B, A1
 * under A and a deleted child, then logs in a user whose node is A. Tests read that tree as nested
 * DTOs, flat lists, id paths and descendant sets. The node cache tests force a rebuild by clearing
 * or deleting its Redis flag. StepNodeService hooks the database load so a test can pause it or
 * make it fail.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.Uninterruptibles;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.RegionService;
import com.syrizo.scrm.common.service.ScrmOrgService;
import com.syrizo.scrm.common.service.dto.req.OrgListReqDto;
import com.syrizo.scrm.common.service.dto.req.RegionReqDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListItemDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListRespDto;
import com.syrizo.scrm.common.service.dto.resp.ScrmOrgRespDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/** The org tree (OrgServiceImpl, ScrmOrgServiceImpl), its Redis-flagged node cache (NodeServiceImpl) and regions. */
@SpringBootTest(classes = Main.class)
class OrgServiceImplTest {
    @Autowired OrgService orgService;
    @Autowired ScrmOrgService scrmOrgService;
    @Autowired RegionService regionService;
    @Autowired NodeService nodeService;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired UserMapper userMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Autowired ApplicationContext context;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${spring.redis.key.allNodes}") String allNodes;

    /**
     * A random business id and a matching corp id for each test instance keep rows from different
     * runs apart.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    final String corpId = "wworg" + bizId;
    Organization root, a, a1, b;
    /**
     * Counter that gives each org a distinct department id, 1, 2, 3 and so on in insert order.
     */
    int dept;

    @BeforeEach
    void setUp() {
        root = org(0L, "总部", 0);
        a = org(root.getId(), "A", 0);
        a1 = org(a.getId(), "A1", 0);
        b = org(root.getId(), "B", 0);
        // A deleted child of the root, counted only when deleted rows are included.
        org(root.getId(), "gone", 1);
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName("tester");
        // The user belongs to node A, which decides what permission control shows and which node
        // is enabled.
        u.setNodeId(a.getId());
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(u.getId());
        info.setBizId(bizId);
        info.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, info);
    }

    /**
     * Inserts one org under pid (0 for a root) with num set to name plus bizId and the next
     * department id, and returns it for its generated id.
     */
    Organization org(Long pid, String name, int deleted) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(pid);
        o.setName(name);
        o.setNum(name + bizId);
        o.setIsDeleted(deleted);
        o.setWeworkDepartmentId(++dept);
        organizationMapper.insertSelective(o);
        return o;
    }

    @Test
    void treeListAndOrgList() {
        List<OrgListRespDto> tree = orgService.treeList(new OrgListReqDto());
        assertEquals(1, tree.size());
        assertEquals("总部", tree.get(0).getName());
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), tree.get(0).getChildren().stream().map(OrgListRespDto::getName).collect(Collectors.toSet()));
        OrgListRespDto nodeA = tree.get(0).getChildren().stream().filter(n -> n.getName().equals("A")).findFirst().get();
        // Each node carries its path of ids from the root; A1's path is root, A, A1.
        assertEquals(Arrays.asList(root.getId(), a.getId(), a1.getId()), nodeA.getChildren().get(0).getIds());
        // only the user's own node is enabled when no role grants more
        assertFalse(nodeA.getDisabled());
        assertTrue(tree.get(0).getDisabled());

        List<OrgListItemDto> items = orgService.orgList(new OrgListReqDto());
        assertEquals(root.getNum(), items.get(0).getId());
        // Flat list items use num as their id, and the root has no parent.
        assertNull(items.get(0).getPid());

        // Flag 0 gives the 4 live orgs; null gives all 5, including the deleted one.
        assertEquals(4, scrmOrgService.getAllByBizId(bizId, 0).size());
        assertEquals(5, scrmOrgService.getAllByBizId(bizId, null).size());

        // the live nodes as a tree, each with its path of ids from the root
        List<ScrmOrgRespDto> roots = scrmOrgService.queryList(bizId);
        assertEquals(Collections.singletonList(root.getId()), roots.stream().map(ScrmOrgRespDto::getId).collect(Collectors.toList()));
        ScrmOrgRespDto orgA = roots.get(0).getChildren().stream().filter(n -> n.getId().equals(a.getId())).findFirst().get();
        assertEquals(2, roots.get(0).getChildren().size());
        assertEquals(Arrays.asList(root.getId(), a.getId(), a1.getId()), orgA.getChildren().get(0).getIds());
        // A's own path is root, then A.
        assertEquals(Arrays.asList(root.getId(), a.getId()), orgA.getIds());
    }

    @Test
    void permissionAndSubtreeFilters() {
        OrgListReqDto req = new OrgListReqDto();
        // With permission control, only the user's subtree is returned, rooted at A.
        req.setNeedPermissionControl(true);
        List<OrgListRespDto> tree = orgService.treeList(req);
        assertEquals(1, tree.size());
        assertEquals(a.getId(), tree.get(0).getId());

        req = new OrgListReqDto();
        req.setOrgId(a.getId());
        // Rooted at A by id; with notNeedControlDisabled set, A1 comes back enabled.
        req.setNotNeedControlDisabled(true);
        tree = orgService.treeList(req);
        assertEquals("A", tree.get(0).getName());
        assertEquals("A1", tree.get(0).getChildren().get(0).getName());
        assertFalse(tree.get(0).getChildren().get(0).getDisabled());

        // A1's parents come nearest first: A, then root.
        assertEquals(Arrays.asList(a.getId(), root.getId()), orgService.getParentNodeIdsByBizIdAndNodeId(bizId, a1.getId()));
        // Takes comma-separated nums with spaces allowed; the unknown num adds nothing, and A's
        // set includes A itself.
        assertEquals(new HashSet<>(Arrays.asList(a.getId(), a1.getId())), orgService.getDeptChildrenNodeIds(a.getNum() + ", nosuch"));
        // Each department id maps to its org plus all of that org's ancestors.
        assertEquals(new HashSet<>(Arrays.asList(root.getId(), a.getId(), a1.getId())),
                orgService.toParentOrgIds(bizId, Collections.singleton(a1.getWeworkDepartmentId())));
        // Corp id and department id together find A1.
        assertEquals(a1.getId(), orgService.getNodeIdByDepartmentId(corpId, a1.getWeworkDepartmentId()));
    }

    @Test
    void nodeCacheIsRefreshedOnlyWhenTheRedisFlagChanges() {
        assertEquals(new HashSet<>(Arrays.asList(root.getId(), a.getId(), a1.getId(), b.getId())), nodeService.getPosterityIds(root.getId(), bizId));
        // C is added after the cache was loaded, so A's descendants leave it out until clearCache
        // runs.
        Organization c = org(a1.getId(), "C", 0);
        assertFalse(nodeService.getPosterityIds(a.getId(), bizId).contains(c.getId()));
        nodeService.clearCache(bizId);
        assertTrue(nodeService.getPosterityIds(a.getId(), bizId).contains(c.getId()));
        // an expired flag rebuilds the map too
        Organization d = org(b.getId(), "D", 0);
        // Removing the key at prefix + allNodes + bizId makes the next call rebuild, so D shows up
        // under B.
        redisTemplate.delete(prefix + allNodes + bizId);
        assertEquals(new HashSet<>(Arrays.asList(b.getId(), d.getId())), nodeService.getPosterityIds(b.getId(), bizId));
    }

    /** The node cache whose next database load first runs {@code step}. */
    static class StepNodeService extends NodeServiceImpl {
        /**
         * Taken and cleared before it runs, so it fires on the next load only, and later loads
         * skip it unless a new step is set.
         */
        Runnable step;

        @Override
        protected List<Node> getAllNodeFromDb(Long bizId) {
            Runnable s = step;
            step = null;
            if (s != null) {
                s.run();
            }
            // The real load follows unless the step throws.
            return super.getAllNodeFromDb(bizId);
        }
    }

    @Test
    void nodeCacheIsFreshOnlyOnceItsLoadHasSucceeded() throws Exception {
        StepNodeService svc = new StepNodeService();
        // Created outside Spring, so its dependencies are injected by hand before use.
        context.getAutowireCapableBeanFactory().autowireBean(svc);
        CountDownLatch loading = new CountDownLatch(1), release = new CountDownLatch(1);
        // The first load signals that it has started, then blocks until it is released.
        svc.step = () -> {
            loading.countDown();
            Uninterruptibles.awaitUninterruptibly(release);
        };
        Set<Long> all = new HashSet<>(Arrays.asList(root.getId(), a.getId(), a1.getId(), b.getId()));
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<Set<Long>> first = pool.submit(() -> svc.getPosterityIds(root.getId(), bizId));
        // Waits until the first call is inside its load.
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        // a second request during the first load gets the loaded nodes, not an empty map
        Future<Set<Long>> second = pool.submit(() -> svc.getPosterityIds(root.getId(), bizId));
        // Gives the second call time to reach the cache while the load is still blocked.
        Thread.sleep(300);
        release.countDown();
        // Both calls see all four live nodes once the load finishes.
        assertEquals(all, second.get(5, TimeUnit.SECONDS));
        assertEquals(all, first.get(5, TimeUnit.SECONDS));
        pool.shutdown();

        // a load that throws once is tried again by the next call
        Organization c = org(a1.getId(), "C", 0);
        // Clearing forces another load, and this time the step throws.
        svc.clearCache(bizId);
        svc.step = () -> {
            throw new IllegalStateException("connection reset");
        };
        assertThrows(IllegalStateException.class, () -> svc.getPosterityIds(a.getId(), bizId));
        // The call after the failure loads again and includes C, which was added before the failed
        // load.
        assertTrue(svc.getPosterityIds(a.getId(), bizId).contains(c.getId()));
    }

    @Test
    void regionIsSharedByValueAndUnlinkedOnDelete() {
        RegionReqDto req = new RegionReqDto();
        req.setId(a.getId());
        req.setRegion("110105");
        req.setName("朝阳");
        req.setLongitude("116.44");
        req.setLatitude("39.92");
        regionService.setRegion(req);
        req.setId(b.getId());
        req.setName("朝阳区");
        // B gets the same region code under a new name; afterwards A and B share one region row,
        // and A reads the new name.
        regionService.setRegion(req);
        IdDto id = new IdDto();
        id.setId(a.getId());
        assertEquals("朝阳区", regionService.getRegion(id).getName());
        assertEquals(organizationMapper.selectByPrimaryKey(a.getId()).getRegionInfoId(), organizationMapper.selectByPrimaryKey(b.getId()).getRegionInfoId());
        // Deleting A's region leaves A with none.
        regionService.delRegion(id);
        assertNull(regionService.getRegion(id));

        // An org moved to another corp id cannot be read from this user's session.
        Organization other = org(0L, "other", 0);
        other.setCorpId("wwother" + bizId);
        organizationMapper.updateByPrimaryKeySelective(other);
        id.setId(other.getId());
        assertThrows(BusinessException.class, () -> regionService.getRegion(id));
        // A region without a latitude is rejected.
        req.setLatitude(null);
        assertThrows(IllegalArgumentException.class, () -> regionService.setRegion(req));
    }
}

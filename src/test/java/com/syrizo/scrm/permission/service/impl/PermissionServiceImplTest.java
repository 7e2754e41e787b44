/*
 * Tests PermissionService against the live handler mapping. Before each test, two handlers of
 * Guarded are registered under a path unique to the test, and they are removed afterwards.
 * update(token, system) scans guarded handlers into the permission table with codes of the form
 * "module:permission". It updates an existing row in place, inserts a missing one, and rejects a
 * wrong token. getAllPermissions groups rows by module name and labels each with its system's
 * name.
 */
package com.syrizo.scrm.permission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.annotation.MethodPermission;
import com.syrizo.common.annotation.ModulePremission;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.dal.permission.entity.Permission;
import com.syrizo.scrm.dal.permission.mapper.PermissionMapper;
import com.syrizo.scrm.permission.dto.response.PermissionGroupRespDto;
import com.syrizo.scrm.permission.dto.response.PermissionRespDto;
import com.syrizo.scrm.permission.service.PermissionService;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import tk.mybatis.mapper.entity.Example;

/** The permission table: filled from the scan of the program's guarded handlers (and the other systems'), listed by module. */
@SpringBootTest(classes = Main.class)
class PermissionServiceImplTest {
    @Autowired PermissionService permissionService;
    @Autowired PermissionMapper permissionMapper;
    @Autowired RequestMappingHandlerMapping handlerMapping;
    /**
     * The configured token update requires; any other value is rejected.
     */
    @Value("${permission.token}") String token;

    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * A unique base path, so the registered handlers cannot collide with real mappings or with
     * another run's.
     */
    final String base = "/perm-" + uid;
    RequestMappingInfo listed;
    RequestMappingInfo viewed;

    /** Two guarded handlers of a module: 7311:1 (POST) and 7311:2 (any method). */
    @BeforeEach
    void handlers() throws Exception {
        // The list handler is limited to GET and the view handler to no method. They are built
        // with the mapping's own builder configuration so registerMapping accepts them.
        listed = RequestMappingInfo.paths(base + "/list").methods(RequestMethod.GET).options(handlerMapping.getBuilderConfiguration()).build();
        viewed = RequestMappingInfo.paths(base + "/view").options(handlerMapping.getBuilderConfiguration()).build();
        // The scan reads the module annotation from the class and the permission annotation from
        // the method.
        handlerMapping.registerMapping(listed, new Guarded(), Guarded.class.getMethod("list"));
        handlerMapping.registerMapping(viewed, new Guarded(), Guarded.class.getMethod("view"));
    }

    @AfterEach
    void unregister() {
        // The Spring context is shared between tests, so the handlers must not stay registered
        // after this one.
        handlerMapping.unregisterMapping(listed);
        handlerMapping.unregisterMapping(viewed);
    }

    /**
     * Finds the single permission row with this code, or null.
     */
    Permission stored(String code) {
        Permission probe = new Permission();
        probe.setCode(code);
        return permissionMapper.selectOne(probe);
    }

    @Test
    void scanIsStoredUpdatingKnownCodesInPlace() {
        // Sets up a row for 7311:1 with a stale name and path and removes 7311:2, so one scan has
        // to update one code and insert the other.
        Permission known = stored("7311:1");
        if (known == null) {
            known = new Permission();
            known.setCode("7311:1");
            permissionMapper.insertSelective(known);
        }
        known.setName("old");
        known.setPath("/old");
        permissionMapper.updateByPrimaryKeySelective(known);
        Example view = new Example(Permission.class);
        view.createCriteria().andEqualTo("code", "7311:2");
        permissionMapper.deleteByExample(view);

        permissionService.update(token, SystemTypeEnum.SCRM);
        Permission list = stored("7311:1");
        // The same id shows that the row was updated in place, not deleted and re-inserted.
        assertEquals(known.getId(), list.getId());
        assertEquals("list", list.getName());
        assertEquals(base + "/list", list.getPath());
        assertEquals("GET", list.getRequestMethod());
        assertEquals("approval-test", list.getModuleName());
        // System id 1 is the one labelled "SCRM" in the listing test.
        assertEquals(1L, list.getSystemId());
        Permission added = stored("7311:2");
        assertEquals(base + "/view", added.getPath());
        // The view handler has no request method in its mapping, yet it is stored as "POST".
        assertEquals("POST", added.getRequestMethod());
        // Rows inserted by the scan get -1 as their creator.
        assertEquals(-1L, added.getCreateBy());
    }

    @Test
    void wholeScanGoesOnWithoutTheOtherSystemsAndNeedsTheToken() {
        assertThrows(IllegalArgumentException.class, () -> permissionService.update("wrong", null));
        // A null system type asks for the whole scan, which must still store this program's
        // handlers.
        permissionService.update(token, null);
        assertEquals(base + "/list", stored("7311:1").getPath());
        assertEquals(base + "/view", stored("7311:2").getPath());
    }

    @Test
    void permissionsAreListedByModuleWithTheirSystem() {
        // Rows other tests left without a module or a known system are no scan's and would break the grouping.
        Example orphans = new Example(Permission.class);
        orphans.or().andIsNull("moduleName");
        orphans.or().andIsNull("systemId");
        // Only system ids 1 to 5 are known; rows with any other id are removed too.
        orphans.or().andNotIn("systemId", Arrays.asList(1L, 2L, 3L, 4L, 5L));
        permissionMapper.deleteByExample(orphans);
        insert("a", "mod-" + uid, 1L);
        insert("b", "mod-" + uid, 2L);
        insert("c", "mod2-" + uid, 5L);

        // Collectors.toMap throws on a duplicate key, so each module must come back as exactly one
        // group.
        Map<String, PermissionGroupRespDto> groups = permissionService.getAllPermissions().stream()
                .collect(Collectors.toMap(PermissionGroupRespDto::getModuleName, Function.identity()));
        Map<String, String> systems = groups.get("mod-" + uid).getPermissions().stream()
                .collect(Collectors.toMap(PermissionRespDto::getCode, PermissionRespDto::getSystemName));
        assertEquals(2, systems.size());
        assertEquals("SCRM", systems.get("a:" + uid));
        assertEquals("CRM", systems.get("b:" + uid));
        List<PermissionRespDto> other = groups.get("mod2-" + uid).getPermissions();
        // System id 5 is labelled "广告".
        assertEquals("广告", other.get(0).getSystemName());
        assertEquals("/c/" + uid, other.get(0).getPath());
    }

    /**
     * Inserts a row with code "x:uid" and path "/x/uid", both tied to this test's uid.
     */
    void insert(String code, String module, Long systemId) {
        Permission p = new Permission();
        p.setCode(code + ":" + uid);
        p.setName(code);
        p.setModuleName(module);
        p.setPath("/" + code + "/" + uid);
        p.setSystemId(systemId);
        permissionMapper.insertSelective(p);
    }

    /**
     * Module number 7311 becomes the first part of each code and "approval-test" the module name;
     * each method's number and description become the second part of the code and the name.
     */
    @ModulePremission(module = 7311, desc = "approval-test")
    static class Guarded {
        @MethodPermission(permission = 1, desc = "list")
        public void list() {
        }

        @MethodPermission(permission = 2, desc = "view")
        public void view() {
        }
    }
}

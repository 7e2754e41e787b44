/*
 * Registers two handler methods at runtime under a unique base path and checks what
 * PermScanner.scanAllPerms reports for them. The scan lists a handler only when it carries the
 * permission annotations and needs a login, and a scan given a bad argument is rejected. The
 * mappings are removed in finally so the shared Spring context is left as it was.
 */
package com.syrizo.scrm.common.perm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.annotation.LoginNeedless;
import com.syrizo.common.annotation.MethodPermission;
import com.syrizo.common.annotation.ModulePremission;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.perm.dto.PermissionDto;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The scan of the program's handler mappings for @ModulePremission/@MethodPermission handlers. */
@SpringBootTest(classes = Main.class)
class PermScannerTest {
    @Autowired PermScanner permScanner;
    @Autowired RequestMappingHandlerMapping handlerMapping;

    @Test
    void listsAnnotatedHandlersNeedingLoginAndChecksTheToken() throws Exception {
        String base = "/scan-" + UUID.randomUUID();
        RequestMappingInfo guarded = map(base + "/guarded", RequestMethod.POST);
        RequestMappingInfo open = map(base + "/open", RequestMethod.GET);
        handlerMapping.registerMapping(guarded, new Scanned(), Scanned.class.getMethod("guarded"));
        handlerMapping.registerMapping(open, new Scanned(), Scanned.class.getMethod("open"));
        try {
            List<PermissionDto> perms = permScanner.scanAllPerms().stream()
                    .filter(p -> p.getPath().startsWith(base)).collect(Collectors.toList());
            assertEquals(1, perms.size());
            PermissionDto perm = perms.get(0);
            // The code joins the module number and the method permission, 7301 and 2 here, while
            // the module name comes from the class annotation's desc.
            assertEquals("7301:2", perm.getCode());
            assertEquals(base + "/guarded", perm.getPath());
            assertEquals("POST", perm.getRequestMethod());
            assertEquals("module", perm.getModuleName());
            // A wrong argument to the overload is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> permScanner.scanAllPerms("wrong"));
        } finally {
            handlerMapping.unregisterMapping(guarded);
            handlerMapping.unregisterMapping(open);
        }
    }

    RequestMappingInfo map(String path, RequestMethod method) {
        // The info is built with the mapping's own builder configuration, so its patterns are
        // parsed the way this mapping matches them.
        return RequestMappingInfo.paths(path).methods(method).options(handlerMapping.getBuilderConfiguration()).build();
    }

    @ModulePremission(module = 7301, desc = "module")
    static class Scanned {
        @MethodPermission(permission = 2, desc = "guarded")
        public void guarded() {
        }

        /**
         * Marked login-needless, so the scan skips it despite its permission annotation.
         */
        @LoginNeedless
        @MethodPermission(permission = 3)
        public void open() {
        }
    }
}

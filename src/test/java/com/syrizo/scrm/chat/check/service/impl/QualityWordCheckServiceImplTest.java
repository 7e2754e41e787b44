/*
 * Runs one sensitive-word group through add, list, duplicate add, modify and delete as a freshly
 * logged-in user. After each write it checks both the stored group returned by qualityList and
 * what CorpWordTree matches at once for the same business. The user's random id is also the
 * business id passed to the tree, so matches reflect only this test's words.
 */
package com.syrizo.scrm.chat.check.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.check.CorpWordTree;
import com.syrizo.scrm.chat.check.dto.req.QualityAddAndModReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityCheckListReqDto;
import com.syrizo.scrm.chat.check.dto.req.QualityDelReqDto;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckWordRespDto;
import com.syrizo.scrm.chat.check.service.QualityWordCheckService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.QualitySenderType;
import com.syrizo.scrm.common.utils.TestLogin;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

@SpringBootTest(classes = Main.class)
class QualityWordCheckServiceImplTest {

    @Autowired
    private QualityWordCheckService qualityWordCheckService;
    @Autowired
    private CorpWordTree wordTree;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}")
    private String prefix;

    private List<QualityCheckWordRespDto> list() {
        QualityCheckListReqDto req = new QualityCheckListReqDto();
        req.setSenderType(1);
        req.setPageDto(new PageDto());
        return qualityWordCheckService.qualityList(req);
    }

    @Test
    void addModifyListAndDeleteWordGroup() {
        // The random id serves as user id and business id, giving the test an empty list and an
        // empty word set.
        long id = ThreadLocalRandom.current().nextLong(1, 1_000_000_000L);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(id);
        user.setBizId(id);
        user.setCorpId("corp-" + id);
        TestLogin.login(redisTemplate, prefix, user);

        QualityAddAndModReqDto add = new QualityAddAndModReqDto();
        add.setSenderType(1);
        add.setSensitiveWord("group1");
        add.setKeyWords(new HashSet<>(Arrays.asList("a", "b")));
        // Visible type 2 is used with the node ids set below.
        add.setVisibleType(2);
        add.setNodeIds(new HashSet<>(Arrays.asList(11L, 12L)));
        qualityWordCheckService.qualityAddAndMod(add);

        List<QualityCheckWordRespDto> groups = list();
        assertEquals(1, groups.size());
        QualityCheckWordRespDto group = groups.get(0);
        assertEquals("group1", group.getSensitiveWord());
        // Key words and node ids are compared as sorted sets, so the order the service returns
        // them in does not matter.
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), new TreeSet<>(group.getKeyWords()));
        assertEquals(new TreeSet<>(Arrays.asList(11L, 12L)), new TreeSet<>(group.getNodeIds()));
        // the running check takes the corp's words at once
        assertNotNull(wordTree.matchSensitiveWord(id, QualitySenderType.WEWORK_USER, "say a"));

        add.setId(null);
        // Submitting the same group again as a new one is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> qualityWordCheckService.qualityAddAndMod(add));

        QualityAddAndModReqDto mod = new QualityAddAndModReqDto();
        mod.setId(group.getId());
        mod.setSenderType(1);
        mod.setSensitiveWord("group2");
        mod.setKeyWords(new HashSet<>(Arrays.asList("b", "c")));
        mod.setVisibleType(2);
        mod.setNodeIds(new HashSet<>(Arrays.asList(12L)));
        // With an id set, the call modifies the group: "a" is dropped, "c" added, and the nodes
        // become only 12.
        qualityWordCheckService.qualityAddAndMod(mod);
        group = list().get(0);
        assertEquals("group2", group.getSensitiveWord());
        assertEquals(new TreeSet<>(Arrays.asList("b", "c")), new TreeSet<>(group.getKeyWords()));
        // With one node id left, a plain list compares without ordering concerns.
        assertEquals(Arrays.asList(12L), group.getNodeIds());
        // The removed keyword "a" no longer matches, while the added "c" does.
        assertNull(wordTree.matchSensitiveWord(id, QualitySenderType.WEWORK_USER, "say a"));
        assertNotNull(wordTree.matchSensitiveWord(id, QualitySenderType.WEWORK_USER, "say c"));

        QualityDelReqDto del = new QualityDelReqDto();
        del.setId(group.getId());
        qualityWordCheckService.qualityDel(del);
        assertTrue(list().isEmpty());
        // Deleting the group also removes its words from the tree.
        assertNull(wordTree.matchSensitiveWord(id, QualitySenderType.WEWORK_USER, "say c"));
    }
}

/*
 * Exercises the voice-material service through the Spring context, acting as a random user of a
 * random merchant whose login is placed in Redis through TestLogin. The helpers build request
 * objects and pass them straight to the service. None of the requests carries a merchant, yet what
 * list returns changes with the logged-in merchant. The single test runs one material set through
 * add, duplicate checks, typed and text-filtered listing, rename, per-user permission, delete and
 * isolation between merchants, and the login is cleared after it.
 */
package com.syrizo.scrm.call.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.call.service.CallVoiceMaterialService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.req.voicematerial.AddVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.EditVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialIdReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialListReq;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.VoiceMaterialListResp;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** A merchant's voice materials: add, list (own ones editable), rename, delete. */
@SpringBootTest(classes = Main.class)
class CallVoiceMaterialServiceImplTest {
    @Autowired CallVoiceMaterialService service;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    @AfterEach
    void logout() {
        // Drops the login so a later test never starts as this test's user.
        LoginUtils.clear();
    }

    private void login(long bizId) {
        CurrentUserInfo u = new CurrentUserInfo();
        // A random id from 1,000,000 up to Long.MAX_VALUE / 2 makes each call a new user while the
        // merchant stays bizId, which the second login relies on to act as another member of the
        // same merchant.
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        u.setBizId(bizId);
        u.setCorpId("wwvm" + bizId);
        u.setName("u" + u.getId());
        // Hands the program's own Redis template and key prefix to TestLogin, so the login is made
        // with the program's settings.
        TestLogin.login(redisTemplate, prefix, u);
    }

    private void add(String name, int type) {
        AddVoiceMaterialReq add = new AddVoiceMaterialReq();
        add.setName(name);
        add.setType(type);
        add.setContent("content of " + name);
        // Only type 2 gets a file name, the material name plus ".mp3", and type 1 sends none; the
        // list check expects "voice.mp3" for the type-2 row.
        add.setFileName(type == 2 ? name + ".mp3" : null);
        service.add(add);
    }

    private List<VoiceMaterialListResp> list(Integer type, String query) {
        VoiceMaterialListReq req = new VoiceMaterialListReq();
        req.setType(type);
        req.setQuery(query);
        return service.list(req);
    }

    @Test
    void addListEditDelete() {
        // nextLong excludes its upper bound, so bizId is at most Long.MAX_VALUE - 1 and the later
        // bizId + 1 cannot overflow.
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        login(bizId);
        add("greeting", 1);
        add("voice", 2);
        // Reusing "greeting" fails even with a different type, so a name can appear only once
        // within a merchant, whatever the type.
        assertEquals("素材名称不能重复", assertThrows(IllegalArgumentException.class, () -> add("greeting", 2)).getMessage());
        // With no type and no query, both materials come back.
        assertEquals(2, list(null, null).size());
        // Type 2 with query "oic" matches "voice" as a substring and leaves out "greeting", which
        // is type 1 and does not contain it.
        List<VoiceMaterialListResp> voices = list(2, "oic");
        assertEquals(1, voices.size());
        assertEquals("voice.mp3", voices.get(0).getFileName());
        // The creator gets permission 1 on its own material.
        assertEquals(1, voices.get(0).getPermission().intValue());

        EditVoiceMaterialReq edit = new EditVoiceMaterialReq();
        edit.setId(voices.get(0).getId());
        edit.setName("greeting");
        edit.setType(1);
        edit.setContent("new text");
        // Renaming to a name held by another material is refused with the same message as on add.
        assertEquals("素材名称不能重复", assertThrows(IllegalArgumentException.class, () -> service.edit(edit)).getMessage());
        edit.setName("hello");
        service.edit(edit);
        // After the edit the material is found under type 1 and the new name, so an edit can
        // change the type as well as the name and content.
        assertEquals("new text", list(1, "hello").get(0).getContent());

        // another user of the merchant sees it, not editable; another merchant doesn't
        login(bizId);
        // A second member of the same merchant still sees the material but gets permission 0.
        assertEquals(0, list(null, "hello").get(0).getPermission().intValue());
        VoiceMaterialIdReq del = new VoiceMaterialIdReq();
        del.setId(edit.getId());
        service.del(del);
        assertEquals(1, list(null, null).size());
        // Deleting the same id again fails with the service's not-found message, so the first
        // delete took effect.
        assertEquals("素材不存在", assertThrows(IllegalArgumentException.class, () -> service.del(del)).getMessage());
        login(bizId + 1);
        // A merchant one above sees none of these materials.
        assertEquals(0, list(null, null).size());
    }
}

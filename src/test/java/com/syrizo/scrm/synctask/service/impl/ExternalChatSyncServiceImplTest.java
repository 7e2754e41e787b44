package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.synctask.service.ExternalChatSyncService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The chat sync stores the group chats of licensed members, with their members, as WeChat Work lists them. */
@SpringBootTest(classes = Main.class)
class ExternalChatSyncServiceImplTest {
    @Autowired ExternalChatSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper relationMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;

    @Test
    void fetchStoresLicensedOwnersChats() {
        BusinessCustomer b = support.corp(2);
        String corp = b.getCorpId();
        redisTemplate.opsForHash().put("LICENSE_STATUS_CACHE_KEY_" + corp, "u1", 2);
        long now = System.currentTimeMillis() / 1000;
        support.post("/stub/wework/put_chat?corpid=" + corp, "{\"chat_id\":\"wr1" + corp + "\",\"name\":\"Room\",\"owner\":\"u1\","
                + "\"create_time\":" + now + ",\"member_list\":[{\"userid\":\"u1\",\"type\":1,\"join_time\":" + now
                + ",\"join_scene\":1},{\"userid\":\"wm1\",\"type\":2,\"join_time\":" + now + ",\"join_scene\":3}]}");
        support.post("/stub/wework/put_chat?corpid=" + corp, "{\"chat_id\":\"wr2" + corp + "\",\"name\":\"Other\",\"owner\":\"u2\","
                + "\"create_time\":" + now + ",\"member_list\":[]}");
        Set<String> ids = new HashSet<>(Arrays.asList("wr1" + corp, "wr2" + corp));

        service.fetch(corp);

        List<WeworkChatRoom> rooms = roomMapper.batchQueryChatRooms(corp, ids);
        assertEquals(1, rooms.size());
        assertEquals("Room", rooms.get(0).getName());
        assertEquals("u1", rooms.get(0).getOwner());
        assertEquals(new HashSet<>(Arrays.asList("u1", "wm1")), relationMapper.batchQueryMembers(corp, ids).stream()
                .map(WeworkChatRoomRelation::getMemberId).collect(Collectors.toSet()));
    }
}

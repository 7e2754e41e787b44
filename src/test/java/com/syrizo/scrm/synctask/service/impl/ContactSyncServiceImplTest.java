package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.synctask.service.ContactSyncService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = Main.class)
class ContactSyncServiceImplTest extends ContactTestSupport {
    @Autowired ContactSyncService service;
    @Autowired WeworkDepartmentMapper departmentMapper;

    /** A full sync stores the corp's departments and their members, and the members the app names alone. */
    @Test
    void fetchStoresDepartmentsAndMembers() {
        int agentId = 1000 + (int) (Math.random() * 100000);
        CorpCustomizedToken t = tokenMapper.getAccessToken(corpId, customizedId);
        t.setAgentId(agentId);
        tokenMapper.updateByPrimaryKeySelective(t);
        String nu = "nu-" + uid();
        put("put_department", "{\"id\":1,\"name\":\"root\",\"parentid\":0}");
        put("put_department", "{\"id\":7,\"name\":\"sales\",\"parentid\":1}");
        put("put_user", "{\"userid\":\"" + nu + "\",\"name\":\"New\",\"department\":[7],\"order\":[0],\"is_leader_in_dept\":[0],\"main_department\":7}");
        put("put_user", "{\"userid\":\"" + me.getWeworkUserId() + "\",\"name\":\"me\",\"department\":[1],\"order\":[0],\"is_leader_in_dept\":[0]}");
        put("put_agent", "{\"agentid\":" + agentId + ",\"allow_userinfos\":{\"user\":[{\"userid\":\"" + me.getWeworkUserId()
                + "\"}]}}");

        service.fetch(corpId);

        List<String> ids = weworkUserMapper.getWeworkUserIds(corpId);
        assertTrue(ids.contains(nu));
        assertTrue(ids.contains(me.getWeworkUserId()));
        List<String> depts = departmentMapper.selectByCorpId(corpId).stream().map(WeworkDepartment::getName).sorted()
                .collect(Collectors.toList());
        assertEquals("[root, sales]", depts.toString());
    }

    void put(String route, String json) {
        new RestTemplate().postForObject(apiUrl + "/stub/wework/" + route + "?corpid=" + corpId, json, String.class);
    }
}

/*
 * Exercises the contact sync against the WeChat Work stub. Each test first puts departments,
 * members and the app's visible scope into the stub through ContactTestSupport helpers, then runs
 * fetch for the corp and reads the stored rows back through mappers. The second test repeats the
 * puts and syncs with changed names. It shows that later runs update existing rows rather than
 * insert new ones, across departments, organizations, members, customers and follow relations.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.synctask.service.ContactSyncService;
import com.syrizo.scrm.synctask.service.CustomizedSyncService;
import com.syrizo.scrm.synctask.service.ExternalContactSyncService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class ContactSyncServiceImplTest extends ContactTestSupport {
    @Autowired ContactSyncService service;
    @Autowired WeworkDepartmentMapper departmentMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired CustomizedSyncService customizedSyncService;
    @Autowired ExternalContactSyncService externalContactSyncService;

    /** A full sync stores the corp's departments and their members, and the members the app names alone. */
    @Test
    void fetchStoresDepartmentsAndMembers() {
        // A fresh id each run makes nu a member the database cannot already hold, so finding it
        // proves the sync inserted it.
        String nu = "nu-" + uid();
        put("put_department", "{\"id\":1,\"name\":\"root\",\"parentid\":0}");
        put("put_department", "{\"id\":7,\"name\":\"sales\",\"parentid\":1}");
        put("put_user", "{\"userid\":\"" + nu + "\",\"name\":\"New\",\"department\":[7],\"order\":[0],\"is_leader_in_dept\":[0],\"main_department\":7}");
        put("put_user", "{\"userid\":\"" + me.getWeworkUserId() + "\",\"name\":\"me\",\"department\":[1],\"order\":[0],\"is_leader_in_dept\":[0]}");
        // The app's scope names only me and lists no department, yet nu and both departments must
        // still be stored.
        agent("\"allow_userinfos\":{\"user\":[{\"userid\":\"" + me.getWeworkUserId() + "\"}]}");

        service.fetch(corpId);

        List<String> ids = weworkUserMapper.getWeworkUserIds(corpId);
        assertTrue(ids.contains(nu));
        assertTrue(ids.contains(me.getWeworkUserId()));
        // Names are sorted before comparing, so the check does not depend on the order in which
        // the mapper returns rows.
        List<String> depts = departmentMapper.selectByCorpId(corpId).stream().map(WeworkDepartment::getName).sorted()
                .collect(Collectors.toList());
        assertEquals("[root, sales]", depts.toString());
    }

    /** The periodic syncs run again after WeChat Work renamed a department, a member, a customer and a follow remark: the same rows get the new names. */
    @Test
    void fetchAgainAfterRenamesStoresTheNewNamesInTheSameRows() {
        String contactId = "wm" + uid();
        // Listing department 1 as the app's scope also covers department 2, which is put as its
        // child below.
        agent("\"allow_partys\":{\"partyid\":[1]}");
        // Round 1 stores names ending in 1, and round 2 puts the same ids with names ending in 2.
        // Only an in-place update leaves exactly one row per id holding the round-2 names.
        for (String v : new String[] {"1", "2"}) {
            put("put_department", "{\"id\":1,\"name\":\"root\",\"parentid\":0}");
            put("put_department", "{\"id\":2,\"name\":\"sales" + v + "\",\"parentid\":1}");
            put("put_user", "{\"userid\":\"" + me.getWeworkUserId() + "\",\"name\":\"me" + v + "\",\"department\":[2],\"order\":[0],\"is_leader_in_dept\":[0],\"main_department\":2}");
            put("put_customer", "{\"external_contact\":{\"external_userid\":\"" + contactId + "\",\"name\":\"Zhang" + v
                    + "\",\"type\":1},\"follow_user\":[{\"userid\":\"" + me.getWeworkUserId() + "\",\"remark\":\"friend" + v
                    + "\",\"createtime\":" + System.currentTimeMillis() / 1000 + ",\"tags\":[]}]}");
            // Each round runs the contact, customized-app and customer syncs in turn, so every
            // table checked below is refreshed.
            service.fetch(corpId);
            customizedSyncService.fetch(corpId);
            externalContactSyncService.fetch(corpId);
        }

        List<WeworkDepartment> depts = departmentMapper.selectByCorpId(corpId);
        assertEquals("[root, sales2]", depts.stream().map(WeworkDepartment::getName).sorted().collect(Collectors.toList()).toString());
        // The organization rows for this biz and corp must carry the renamed department, just as
        // the department table does.
        assertEquals("[root, sales2]", organizationMapper.selectByBizIdAndCorpId(biz.getId(), corpId).stream().map(Organization::getName)
                .sorted().collect(Collectors.toList()).toString());
        List<WeworkUser> users = weworkUserMapper.queryWeworkUserInfoList(corpId, Collections.singletonList(me.getWeworkUserId()));
        assertEquals(1, users.size());
        // The same primary key as before the syncs means the member row was updated in place, not
        // replaced.
        assertEquals(me.getId(), users.get(0).getId());
        assertEquals("me2", users.get(0).getName());
        List<WeworkContact> contacts = weworkContactMapper.queryWeworkContactList(corpId, Collections.singletonList(contactId));
        assertEquals(1, contacts.size());
        assertEquals("Zhang2", contacts.get(0).getName());
        // A single relation holding the round-2 remark shows the follow row was rewritten rather
        // than duplicated.
        List<WeworkContactRelation> relations = relationMapper.queryByCorpIdAndContactIds(corpId, Collections.singletonList(contactId));
        assertEquals(1, relations.size());
        assertEquals("friend2", relations.get(0).getRemark());
    }
}

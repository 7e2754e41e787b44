/*
 * Integration tests for the contact-tag service, run inside the full Spring context. They cover
 * creating, renaming and deleting a tag group both locally and at WeChat Work, refusals of
 * duplicate names and unknown ids, tagging one customer at a time, and bulk attach-tag tasks that
 * are written to task tables and announced on Kafka. The fixtures used here (tags, contact,
 * relate, remoteTags, me, other, store, biz, corpId, contactTagService) are inherited from
 * ContactTestSupport. Each test first makes one tag group, which is why group() can insist that
 * list() returns exactly one. The task helpers find rows by example through the mappers.
 */
package com.syrizo.scrm.wework.contacttag.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.service.impl.CustomerCenterDataInitServiceImplTest;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.weworkTag.TagGroupDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagSubTask;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagTask;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagSubTaskMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagTaskMapper;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListParams;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import com.syrizo.scrm.wework.contacttag.dto.AttachTagParams;
import com.syrizo.scrm.wework.contacttag.dto.SingleAttachTagParams;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactTagServiceImp keeps the corp's customer tags in step with WeChat Work and puts tags on customers, one or many at a time. */
@SpringBootTest(classes = Main.class)
class ContactTagServiceImpTest extends ContactTestSupport {
    @Autowired AttachTagTaskMapper taskMapper;
    @Autowired AttachTagSubTaskMapper subTaskMapper;
    @Autowired FollowRecordMapper followRecordMapper;
    /**
     * These are read from the same Spring properties the application is configured with, so the
     * attach-tag test reads the broker and topic that the task message is expected on.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.task_attach_tag}") String topic;

    /**
     * Builds one tag entry for TagGroupParams. In the edit test, a null id creates a new tag, an
     * existing id with a new name renames that tag, and deleted set to 1 removes it.
     */
    static WeworkTagParams tag(String id, String name, Integer deleted) {
        WeworkTagParams t = new WeworkTagParams();
        t.setId(id);
        t.setName(name);
        t.setIsDeleted(deleted);
        return t;
    }

    /**
     * Every test here creates exactly one group, so a list() result of any other size fails the
     * test before the caller reads from it.
     */
    TagGroupDto group() {
        List<TagGroupDto> groups = contactTagService.list();
        assertEquals(1, groups.size());
        return groups.get(0);
    }

    /**
     * Returns names in the order list() gives them, and the assertions compare that order with the
     * order in which the tags were created.
     */
    List<String> tagNames() {
        return group().getWeworkTags().stream().map(WeworkTagDto::getName).collect(Collectors.toList());
    }

    /**
     * A request to tag one customer of member u with a single tag. The member is identified by its
     * num and the customer by its customerNum, not by its contact id.
     */
    SingleAttachTagParams single(WeworkUser u, WeworkContact c, String add) {
        SingleAttachTagParams p = new SingleAttachTagParams();
        p.setWeworkUserId(u.getNum());
        p.setCustomerNum(c.getCustomerNum());
        p.setAddWeworkTagIds(Collections.singletonList(add));
        return p;
    }

    /**
     * Asserts that the exception text contains the expected fragment and returns the whole
     * message. The message is also passed as the assertion text, so a mismatch shows what was
     * actually thrown.
     */
    static String message(String code, BusinessException e) {
        assertTrue(e.getMessage().contains(code), e.getMessage());
        return e.getMessage();
    }

    /**
     * Walks a group through its lifecycle: create, edit, tag a customer, delete. After each step
     * it checks both the local list and the tags WeChat Work holds for the customer.
     */
    @Test
    void groupsAreMadeRenamedAndDeletedInWeworkAndHere() {
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        TagGroupDto g = group();
        assertEquals("Level", g.getGroupName());
        assertEquals(Arrays.asList("gold", "silver"), tagNames());

        // Rename the group and gold, add bronze, delete silver.
        contactTagService.edit(new TagGroupParams(g.getGroupId(), "Grade", Arrays.asList(tag(t.get(0), "platinum", null),
                tag(null, "bronze", null), tag(t.get(1), "silver", 1))));
        // After the edit, gold's id survives under the name platinum, bronze (which had no id) is
        // created, and silver (flagged 1) is gone. The order platinum, bronze shows that kept tags
        // stay in front and new ones follow.
        assertEquals("Grade", group().getGroupName());
        assertEquals(Arrays.asList("platinum", "bronze"), tagNames());
        // WeChat Work no longer knows silver (refused, only logged), but knows the new tag.
        contactTagService.singleAttachTag(single(me, c, t.get(1)));
        // Attaching the deleted silver id does not throw; the customer just ends up with no remote
        // tags.
        assertTrue(remoteTags(me, c).isEmpty());
        // Bronze is the second entry because it follows platinum in list order.
        String bronze = group().getWeworkTags().get(1).getId();
        contactTagService.singleAttachTag(single(me, c, bronze));
        assertEquals(Collections.singletonList(bronze), remoteTags(me, c));

        // del takes a list of group ids. Afterwards the local list is empty, and the next check
        // shows the removal also reached WeChat Work.
        contactTagService.del(Collections.singletonList(g.getGroupId()));
        assertTrue(contactTagService.list().isEmpty());
        // Deleting the group in WeChat Work took its tags off the customer.
        assertTrue(remoteTags(me, c).isEmpty());
    }

    /**
     * Each refusal is recognised by a fragment of its message. The tags are read again after the
     * refused edit to show that nothing changed.
     */
    @Test
    void namesTakenAndUnknownIdsAreRefused() {
        List<String> t = tags("Level", "gold", "silver");
        String groupId = group().getGroupId();
        // " Level " is refused against the existing "Level", so group names are compared after
        // trimming; the next check shows the same for tags "x" and "x ".
        message("存在相同名字的分组", assertThrows(BusinessException.class,
                () -> contactTagService.add(new TagGroupParams(null, " Level ", Collections.singletonList(tag(null, "x", null))))));
        message("标签名重复", assertThrows(BusinessException.class,
                () -> contactTagService.add(new TagGroupParams(null, "Other", Arrays.asList(tag(null, "x", null), tag(null, "x ", null))))));
        // WeChat Work refuses a tag renamed to a name its group has.
        message("存在相同标签组名或者标签名", assertThrows(BusinessException.class,
                () -> contactTagService.edit(new TagGroupParams(groupId, "Level", Collections.singletonList(tag(t.get(1), "gold", null))))));
        // The refused rename left both tags exactly as they were created.
        assertEquals(Arrays.asList("gold", "silver"), tagNames());
        // An empty id list is refused; only the exception type is checked, not its message.
        assertThrows(BusinessException.class, () -> contactTagService.del(Collections.emptyList()));
        // An id that names no group is refused, and the count that follows shows the real group
        // was not touched.
        message("已经被删除", assertThrows(BusinessException.class, () -> contactTagService.del(Collections.singletonList("et-unknown"))));
        assertEquals(1, contactTagService.list().size());
        // Tagging someone who is not the member's customer.
        WeworkContact stranger = contact("Stranger");
        // relate was never called for the stranger, so it has no relation to me and the single
        // attach is refused.
        message("不是好友关系", assertThrows(BusinessException.class, () -> contactTagService.singleAttachTag(single(me, stranger, t.get(0)))));
    }

    /**
     * Identifies one member-customer pair for AttachTagParams by the member's num and the
     * contact's contact id. The handler test reuses it.
     */
    static WeworkUserContactDto pair(WeworkUser u, WeworkContact c) {
        WeworkUserContactDto d = new WeworkUserContactDto();
        d.setWeworkUserId(u.getNum());
        d.setContactId(c.getContactId());
        return d;
    }

    /** The sub-tasks of the task, by contact id. */
    List<AttachTagSubTask> subTasks(Long taskId) {
        // The probe has only taskId set, so every sub-task of that task matches.
        AttachTagSubTask probe = new AttachTagSubTask();
        probe.setTaskId(taskId);
        return subTaskMapper.select(probe);
    }

    /**
     * Finds a task by the num that attachTag returns. selectOne expects at most one matching row.
     */
    AttachTagTask task(String num) {
        AttachTagTask probe = new AttachTagTask();
        probe.setNum(num);
        return taskMapper.selectOne(probe);
    }

    /**
     * Covers three cases: a task for chosen pairs, a select-all task narrowed by a filter, and a
     * request that has no tags to add and none to remove.
     */
    @Test
    void attachTagMakesATaskForTheChosenOrAllCustomers() throws Exception {
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = contact("Li Lei");
        WeworkContact d = contact("Han Meimei");
        relate(me, c, new Date());
        relate(me, d, new Date());
        // Li Ming matches the later "Li" filter but belongs to other. The select-all case expects
        // only me's Li Lei, so other's customers are left out.
        relate(other, contact("Li Ming"), new Date());
        AttachTagParams p = new AttachTagParams();
        p.setAttachContacts(Collections.singletonList(pair(me, c)));
        p.setAddWeworkTagIds(Collections.singletonList(t.get(0)));
        p.setRmWeworkTagIds(Collections.singletonList(t.get(1)));
        // attachTag answers the task's num, not its database id. The stored status starts at 0.
        String num = contactTagService.attachTag(p);

        AttachTagTask task = task(num);
        assertEquals(0, task.getStatus().intValue());
        // The add tags are kept as a JSON array string; for one tag that is the id wrapped in
        // ["..."].
        assertEquals("[\"" + t.get(0) + "\"]", task.getAddTags());
        List<AttachTagSubTask> subs = subTasks(task.getId());
        assertEquals(1, subs.size());
        assertEquals(me.getNum(), subs.get(0).getWeworkUserNum());
        assertEquals(c.getContactId(), subs.get(0).getContactId());
        // Reads the topic until the task's record appears. The last record's value is the task id
        // as text, so consumers receive the id rather than the num.
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, topic, num);
        assertEquals(task.getId().toString(), seen.get(seen.size() - 1).value());
        // By this point the customer store lists only gold for c under me's num; silver, the tag
        // to remove, is absent.
        assertEquals(Collections.singleton(t.get(0)), store.existing(biz.getId(), c.getCustomerNum()).getTags().get(me.getNum()));
        BaseDto q = new BaseDto();
        q.setId(num);
        assertEquals(0, contactTagService.queryAttachTagResult(q).getTaskStatus().intValue());
        // Finished shows as running while a pair waits, and running shows as finished after an hour.
        task.setStatus(2);
        taskMapper.updateByPrimaryKeySelective(task);
        // The query derives the status instead of echoing the row: a stored 2 with an unfinished
        // pair is reported as 1.
        assertEquals(1, contactTagService.queryAttachTagResult(q).getTaskStatus().intValue());
        // Moving updateTime two hours back passes the one-hour mark, so the query now reports 2.
        task.setUpdateTime(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
        taskMapper.updateByPrimaryKeySelective(task);
        assertEquals(2, contactTagService.queryAttachTagResult(q).getTaskStatus().intValue());
        // The change is recorded on the customer's follow-ups.
        FollowRecord probe = new FollowRecord();
        probe.setCorpId(corpId);
        probe.setWeworkContactId(c.getContactId());
        // The follow record appears asynchronously, so the test polls until exactly one exists for
        // c before checking that its text names gold.
        CustomerCenterDataInitServiceImplTest.await(() -> followRecordMapper.select(probe).size() == 1);
        assertTrue(followRecordMapper.select(probe).get(0).getContent().contains("gold"));

        // All the managed members' customers matching the filter.
        p.setIsSelectAll(true);
        ContactRelationListParams filter = new ContactRelationListParams();
        filter.setQuery("Li");
        p.setSelectParams(filter);
        // The second task comes from the same params, now with select-all and the "Li" filter.
        // Only Li Lei qualifies: Han Meimei fails the query, and Li Ming is other's.
        List<AttachTagSubTask> all = subTasks(task(contactTagService.attachTag(p)).getId());
        assertEquals(Collections.singletonList(c.getContactId()), all.stream().map(AttachTagSubTask::getContactId).collect(Collectors.toList()));
        assertEquals(me.getNum(), all.get(0).getWeworkUserNum());

        p.setAddWeworkTagIds(null);
        p.setRmWeworkTagIds(Collections.emptyList());
        // With null tags to add and an empty list to remove, attachTag creates no task and returns
        // null.
        assertNull(contactTagService.attachTag(p));
        q.setId("no-such-task");
        // A num that names no task is refused.
        assertThrows(BusinessException.class, () -> contactTagService.queryAttachTagResult(q));
    }
}

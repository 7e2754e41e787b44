/*
 * Integration tests for the handler that runs an attach-tag task by its id. The tests create tasks
 * through the contact-tag service, call handleTask directly, then poll the result or the sub-task
 * rows until the work settles. Finally they compare the tags WeChat Work holds (remoteTags) with
 * those stored locally (dbTags). The helpers find a task by its num, its sub-tasks by its id, and
 * its counts through queryAttachTagResult, the same query clients use.
 */
package com.syrizo.scrm.wework.contacttag.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.service.impl.CustomerCenterDataInitServiceImplTest;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagSubTask;
import com.syrizo.scrm.dal.weworkTag.entity.AttachTagTask;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagSubTaskMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.AttachTagTaskMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import com.syrizo.scrm.wework.contacttag.dto.AttachTagParams;
import com.syrizo.scrm.wework.contacttag.dto.AttachTagResultDto;
import com.syrizo.scrm.wework.contacttag.service.HandleAttachTagTaskService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** HandleAttachTagTaskServiceImpl runs a tag task: each member-customer pair is tagged in WeChat Work and here. */
@SpringBootTest(classes = Main.class)
class HandleAttachTagTaskServiceImplTest extends ContactTestSupport {
    @Autowired HandleAttachTagTaskService handleAttachTagTaskService;
    @Autowired AttachTagTaskMapper taskMapper;
    @Autowired AttachTagSubTaskMapper subTaskMapper;

    AttachTagTask task(String num) {
        AttachTagTask probe = new AttachTagTask();
        probe.setNum(num);
        return taskMapper.selectOne(probe);
    }

    List<AttachTagSubTask> subTasks(AttachTagTask task) {
        AttachTagSubTask probe = new AttachTagSubTask();
        probe.setTaskId(task.getId());
        return subTaskMapper.select(probe);
    }

    /**
     * Success and failure counts, plus the status derived from them, read through the service
     * rather than from the tables.
     */
    AttachTagResultDto result(String num) {
        BaseDto q = new BaseDto();
        q.setId(num);
        return contactTagService.queryAttachTagResult(q);
    }

    /**
     * Builds a task for me and each given contact. Null or empty add and remove lists are passed
     * through unchanged.
     */
    String attach(List<String> add, List<String> remove, WeworkContact... contacts) {
        AttachTagParams p = new AttachTagParams();
        p.setAttachContacts(Arrays.stream(contacts).map(c -> ContactTagServiceImpTest.pair(me, c)).collect(Collectors.toList()));
        p.setAddWeworkTagIds(add);
        p.setRmWeworkTagIds(remove);
        return contactTagService.attachTag(p);
    }

    @Test
    void taskTagsEveryPairInWeworkAndHere() throws Exception {
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = contact("Li Lei");
        WeworkContact d = contact("Han Meimei");
        relate(me, c, new Date());
        relate(me, d, new Date());
        // Adds every tag of the group (gold and silver) to both customers and removes nothing.
        String num = attach(t, null, c, d);
        AttachTagTask task = task(num);
        handleAttachTagTaskService.handleTask(task.getId());

        // The pairs can finish after handleTask returns, so the test waits until both count as
        // successes before checking the status and the tags.
        CustomerCenterDataInitServiceImplTest.await(() -> result(num).getAttachTagSuccess() == 2);
        assertEquals(2, result(num).getTaskStatus().intValue());
        assertEquals(t, remoteTags(me, c));
        assertEquals(t, remoteTags(me, d));
        assertEquals(t, dbTags(me, c));
        // A task already run is not run again.
        handleAttachTagTaskService.handleTask(task.getId());
        // After the repeated call, d's local tags are still exactly gold and silver.
        assertEquals(t, dbTags(me, d));

        // A task that only removes tags.
        String rm = attach(null, Collections.singletonList(t.get(1)), c);
        // A task that takes silver off c alone.
        handleAttachTagTaskService.handleTask(task(rm).getId());
        // Waits for the single sub-task to leave status 0. The assertion expects 1 and prints the
        // stored error message if it sees anything else.
        CustomerCenterDataInitServiceImplTest.await(() -> subTasks(task(rm)).get(0).getStatus() != 0);
        assertEquals(1, subTasks(task(rm)).get(0).getStatus().intValue(), subTasks(task(rm)).get(0).getErrorMsg());
        assertEquals(Collections.singletonList(t.get(0)), remoteTags(me, c));
        assertEquals(Collections.singletonList(t.get(0)), dbTags(me, c));
    }

    /**
     * An unknown tag id makes WeChat Work refuse the pair. The sub-task's error then carries the
     * API's error code, and nothing is stored locally.
     */
    @Test
    void pairsFailWhenWeworkRefuses() throws Exception {
        WeworkContact c = contact("Wei Hua");
        relate(me, c, new Date());
        String num = attach(Collections.singletonList("et-unknown"), null, c);
        handleAttachTagTaskService.handleTask(task(num).getId());
        CustomerCenterDataInitServiceImplTest.await(() -> result(num).getAttachTagFail() == 1);
        assertTrue(subTasks(task(num)).get(0).getErrorMsg().contains("40068"), subTasks(task(num)).get(0).getErrorMsg());
        assertTrue(dbTags(me, c).isEmpty());
    }
}

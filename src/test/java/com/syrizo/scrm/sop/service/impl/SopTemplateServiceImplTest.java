/*
 * Exercises the touch template service end to end. Templates are built from numbered times, each
 * holding timed tasks of type 3 (SMS), 2 (call) or 4 (add-friend), and are then added, listed,
 * shown, edited and switched off. The static builders produce times and tasks, and added saves a
 * template and reads it back by listing on its name and fetching the detail by the returned id, so
 * each test needs a unique name. The tests check that times return ordered by sort and that task
 * settings round-trip. They also check that names stay unique, that an edit rewrites the whole
 * tree of times and tasks while keeping given ids, and which enable values are accepted.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.sop.dto.req.BatchAddFriendDto;
import com.syrizo.scrm.sop.dto.req.ManualCallDto;
import com.syrizo.scrm.sop.dto.req.SmsDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateAddReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateEnableOrDisableReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateListReqDto;
import com.syrizo.scrm.sop.dto.req.SopTemplateModReqDto;
import com.syrizo.scrm.sop.dto.req.TemplateTimesDto;
import com.syrizo.scrm.sop.dto.req.TemplateTimesTaskDto;
import com.syrizo.scrm.sop.dto.resp.SopTemplateDetailRespDto;
import com.syrizo.scrm.sop.dto.resp.SopTemplateRespDto;
import com.syrizo.scrm.sop.service.SopTemplateService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SopTemplateServiceImpl: touch templates (numbered times, each with timed SMS, call, add-friend or mass-message tasks). */
@SpringBootTest(classes = Main.class)
class SopTemplateServiceImplTest extends ContactTestSupport {
    @Autowired SopTemplateService templateService;
    @Autowired SopTemplateMapper templateMapper;
    @Autowired WeworkTagMapper tagMapper;

    /**
     * Builds an SMS task (type 3) at the given time, with a fixed signature id and content type 1.
     */
    static TemplateTimesTaskDto sms(String time, String content) {
        TemplateTimesTaskDto t = new TemplateTimesTaskDto();
        t.setTaskType(3);
        t.setTaskTime(time);
        SmsDto sms = new SmsDto();
        sms.setSignatureId("sig");
        sms.setContentType(1);
        sms.setContent(content);
        t.setSmsDto(sms);
        return t;
    }

    /**
     * Builds a call task (type 2). The detail returns its task time as remindTime, and complete as
     * the expected completion time.
     */
    static TemplateTimesTaskDto call(String time, String complete) {
        TemplateTimesTaskDto t = new TemplateTimesTaskDto();
        t.setTaskType(2);
        t.setTaskTime(time);
        t.setExpectCompleteTime(complete);
        ManualCallDto call = new ManualCallDto();
        call.setTaskName("ring");
        t.setManualCallDto(call);
        return t;
    }

    /**
     * Builds a time with the given id (null for a new one), name and sort. The tasks are copied
     * into an ArrayList, so the list can be changed later.
     */
    static TemplateTimesDto times(String id, String name, int sort, TemplateTimesTaskDto... tasks) {
        TemplateTimesDto t = new TemplateTimesDto();
        t.setId(id);
        t.setTimesName(name);
        t.setSort(sort);
        t.setTemplateTimesTasks(new ArrayList<>(Arrays.asList(tasks)));
        return t;
    }

    /**
     * Adds a template, finds it by name and returns its detail. The name must be unique, because
     * the first listed match is taken.
     */
    SopTemplateDetailRespDto added(String name, TemplateTimesDto... times) {
        SopTemplateAddReqDto add = new SopTemplateAddReqDto();
        add.setTemplateName(name);
        add.setTemplateTimes(Arrays.asList(times));
        templateService.add(add);
        SopTemplateListReqDto q = new SopTemplateListReqDto();
        q.setTemplateName(name);
        StrIdDto id = new StrIdDto();
        id.setId(templateService.list(q).get(0).getId());
        return templateService.detail(id);
    }

    @Test
    void addedTemplateIsListedAndShownWithItsTimesAndTasks() {
        // A tag in this business whose tag id the add-friend task refers to; the detail resolves
        // that id back to the tag's name.
        WeworkTag tag = new WeworkTag();
        tag.setBizId(biz.getId());
        tag.setCorpId(corpId);
        tag.setTagId("et" + uid());
        tag.setName("hot");
        tag.setIsDeleted(0);
        tagMapper.insertSelective(tag);
        TemplateTimesTaskDto friend = new TemplateTimesTaskDto();
        friend.setTaskType(4);
        friend.setTaskTime("10:00:00");
        BatchAddFriendDto f = new BatchAddFriendDto();
        f.setFriendRemark("hello");
        f.setTagIds(Collections.singletonList(tag.getTagId()));
        friend.setBatchAddFriendDto(f);
        String name = "tpl" + uid();

        // The times are passed out of order, second before first, and the detail sorts them by
        // sort.
        SopTemplateDetailRespDto detail = added(name, times(null, "second", 2, friend),
                times(null, "first", 1, sms("09:00:00", "hi"), call("09:30:00", "18:00:00")));

        SopTemplateListReqDto q = new SopTemplateListReqDto();
        q.setTemplateName(name);
        q.setPageDto(new PageDto());
        List<SopTemplateRespDto> list = templateService.list(q);
        // Filtering by the unique name finds one template, enabled by default and last updated by
        // the member named "operator".
        assertEquals(1, q.getPageDto().getCount());
        assertEquals(1, list.get(0).getIsEnabled());
        assertEquals("operator", list.get(0).getUpdatorName());
        assertEquals(name, detail.getTemplateName());
        assertEquals(Arrays.asList("first", "second"), detail.getTemplateTimes().stream().map(TemplateTimesDto::getTimesName).collect(Collectors.toList()));
        List<TemplateTimesTaskDto> first = detail.getTemplateTimes().get(0).getTemplateTimesTasks();
        assertEquals("09:00:00", first.get(0).getTaskTime());
        // An SMS task has no remind time, while a call task shows its task time there.
        assertNull(first.get(0).getRemindTime());
        assertEquals("hi", first.get(0).getSmsDto().getContent());
        assertEquals("09:30:00", first.get(1).getRemindTime());
        assertEquals("18:00:00", first.get(1).getExpectCompleteTime());
        assertEquals("ring", first.get(1).getManualCallDto().getTaskName());
        BatchAddFriendDto shown = detail.getTemplateTimes().get(1).getTemplateTimesTasks().get(0).getBatchAddFriendDto();
        assertEquals("hello", shown.getFriendRemark());
        // Tag ids stored with the task come back as tags with their names.
        assertEquals("hot", shown.getTagList().get(0).getName());
    }

    /**
     * Checks name uniqueness on add and rename, a full rewrite of times and tasks on edit, and
     * enabling and disabling.
     */
    @Test
    void templatesKeepUniqueNamesAndAnEditRewritesTheWholeTree() {
        SopTemplateAddReqDto none = new SopTemplateAddReqDto();
        none.setTemplateName("t" + uid());
        // A template without any times is rejected.
        assertThrows(IllegalArgumentException.class, () -> templateService.add(none));
        String name = "tpl" + uid();
        String otherName = "tpl" + uid();
        SopTemplateDetailRespDto before = added(name, times(null, "first", 1, sms("09:00:00", "hi"), call("09:30:00", "18:00:00")),
                times(null, "second", 2, sms("11:00:00", "again")));
        // A second template whose name is later used for a clashing rename.
        added(otherName, times(null, "only", 1));
        SopTemplateAddReqDto dup = new SopTemplateAddReqDto();
        dup.setTemplateName(name);
        dup.setTemplateTimes(Collections.singletonList(times(null, "x", 1)));
        // Adding a template under an existing name fails.
        assertThrows(BusinessException.class, () -> templateService.add(dup));
        StrIdAndNameDto same = new StrIdAndNameDto();
        same.setId(before.getId());
        same.setName(name);
        // When its id is given, a template's own current name does not count as taken.
        assertFalse(templateService.checkTemplateNameIsExist(same));

        TemplateTimesDto first = before.getTemplateTimes().get(0);
        TemplateTimesTaskDto smsTask = first.getTemplateTimesTasks().get(0);
        // Reusing the stored task's id makes this an edit of that SMS task rather than a new task.
        TemplateTimesTaskDto edited = sms("09:15:00", "hello");
        edited.setId(smsTask.getId());
        SopTemplateModReqDto mod = new SopTemplateModReqDto();
        mod.setId(before.getId());
        mod.setTemplateName(otherName);
        // The edit keeps the first time by id and renames it, drops the second time and adds a
        // third. Inside the first time it keeps the SMS task, drops the call task and adds a new
        // SMS task.
        mod.setTemplateTimes(Arrays.asList(times(first.getId(), "first!", 1, edited, sms("12:00:00", "new")),
                times(null, "third", 3, sms("13:00:00", "three"))));
        // Renaming onto the other template's name fails.
        assertThrows(BusinessException.class, () -> templateService.mod(mod));
        mod.setTemplateName(name + "2");
        templateService.mod(mod);

        StrIdDto id = new StrIdDto();
        id.setId(before.getId());
        SopTemplateDetailRespDto after = templateService.detail(id);
        assertEquals(name + "2", after.getTemplateName());
        assertEquals(Arrays.asList("first!", "third"), after.getTemplateTimes().stream().map(TemplateTimesDto::getTimesName).collect(Collectors.toList()));
        // The kept time retains its id.
        assertEquals(first.getId(), after.getTemplateTimes().get(0).getId());
        List<TemplateTimesTaskDto> tasks = after.getTemplateTimes().get(0).getTemplateTimesTasks();
        assertEquals(Arrays.asList(smsTask.getId(), "09:15:00", "hello"), Arrays.asList(tasks.get(0).getId(), tasks.get(0).getTaskTime(), tasks.get(0).getSmsDto().getContent()));
        assertEquals(Arrays.asList("12:00:00", "new"), Arrays.asList(tasks.get(1).getTaskTime(), tasks.get(1).getSmsDto().getContent()));
        // The call task left out of the edit is gone.
        assertEquals(2, tasks.size());
        assertEquals("three", after.getTemplateTimes().get(1).getTemplateTimesTasks().get(0).getSmsDto().getContent());

        SopTemplateEnableOrDisableReqDto off = new SopTemplateEnableOrDisableReqDto();
        off.setId(before.getId());
        off.setIsEnabled(2);
        // An enabled value of 2 is rejected.
        assertThrows(IllegalArgumentException.class, () -> templateService.enableOrDisable(off));
        off.setIsEnabled(0);
        templateService.enableOrDisable(off);
        SopTemplate stored = templateMapper.selectByNum(before.getId());
        assertEquals(0, stored.getIsEnabled());
        // Disabling a template that is already disabled does not touch its update time.
        templateService.enableOrDisable(off);
        assertEquals(stored.getUpdateTime(), templateMapper.selectByNum(before.getId()).getUpdateTime());
        SopTemplateListReqDto disabled = new SopTemplateListReqDto();
        disabled.setTemplateName(name);
        disabled.setIsEnabled(0);
        // The list filters by enabled state.
        assertEquals(1, templateService.list(disabled).size());
        off.setId("none" + uid());
        // An unknown template number fails.
        assertThrows(BusinessException.class, () -> templateService.enableOrDisable(off));
    }
}

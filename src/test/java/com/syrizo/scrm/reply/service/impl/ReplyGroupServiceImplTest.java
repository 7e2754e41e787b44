/*
 * Exercises ReplyGroupService, using QuickReplyService and the group, group-org and reply mappers
 * to check what the service wrote. Each test runs in the business that ReplyTestSupport builds,
 * logged in as a member of the child department. Visibility type 1 makes a group visible to
 * everyone. Type 2 makes it visible only to the listed WeChat Work department ids, which are
 * stored as group-org rows. Requests and responses name a group by its num string, while group-org
 * rows are looked up by the group's numeric row id.
 */
package com.syrizo.scrm.reply.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.quickreply.entity.QuickReply;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroup;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroupOrg;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyGroupMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyGroupOrgMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.reply.dto.request.GroupAddReqDto;
import com.syrizo.scrm.reply.dto.request.GroupDeleteReqDto;
import com.syrizo.scrm.reply.dto.request.GroupModReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyAddReqDto;
import com.syrizo.scrm.reply.dto.response.GroupListRespDto;
import com.syrizo.scrm.reply.service.QuickReplyService;
import com.syrizo.scrm.reply.service.ReplyGroupService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The corp quick-reply groups: names unique in the business, a department group seen only inside its departments. */
@SpringBootTest(classes = Main.class)
class ReplyGroupServiceImplTest extends ReplyTestSupport {
    @Autowired ReplyGroupService service;
    @Autowired QuickReplyService replyService;
    @Autowired QuickReplyGroupMapper groupMapper;
    @Autowired QuickReplyGroupOrgMapper groupOrgMapper;
    @Autowired QuickReplyMapper replyMapper;

    @Test
    void aGroupIsAddedRenamedAndDeletedWithItsReplies() {
        // Names are trimmed on add: " 售前 " is listed as "售前".
        service.add(add(" 售前 ", 1));
        GroupListRespDto group = service.groupList(null).get(0);
        assertEquals("售前", group.getGroupName());

        service.mod(mod(group.getId(), "售后", 1));
        // groupListById finds a group by its num within the business.
        assertEquals("售后", groupMapper.groupListById(group.getId(), bizId).getGroupName());

        ReplyAddReqDto reply = new ReplyAddReqDto();
        reply.setGroupId(group.getId());
        reply.setContentList(Collections.singletonList(text("您好")));
        // A reply is added to the group so the delete below has a reply to carry along.
        replyService.add(reply);
        assertEquals(1, replyMapper.getNumsByGroupId(group.getId(), bizId).size());

        GroupDeleteReqDto del = new GroupDeleteReqDto();
        del.setId(group.getId());
        service.delete(del);
        // With no group left, groupList returns null rather than an empty list.
        assertEquals(null, service.groupList(null));
        QuickReply row = new QuickReply();
        row.setBizId(bizId);
        // The reply row is still there, but with isDeleted set to 1, so deleting a group
        // soft-deletes its replies.
        assertEquals(Collections.singletonList(1), replyMapper.select(row).stream().map(QuickReply::getIsDeleted).collect(Collectors.toList()));
    }

    @Test
    void aDepartmentGroupIsListedOnlyInsideItsDepartmentsAndTheDefaultGroupComesFirst() {
        service.add(add("全员", 1));
        // 本部门 is limited to dept, the parent of the member's child department. 其他部门 is limited to
        // a separate top-level department.
        service.add(add("本部门", 2, dept.getWeworkDepartmentId().longValue()));
        Organization otherOrg = org(0L);
        Long otherDept = otherOrg.getWeworkDepartmentId().longValue();
        service.add(add("其他部门", 2, otherDept));
        // The default group is inserted through the mapper alone, with isDefault 1. The lists
        // below show it first even though it was created last.
        QuickReplyGroup def = new QuickReplyGroup();
        def.setNum("g" + uid());
        def.setBizId(bizId);
        def.setCorpId(corpId);
        def.setGroupName("默认");
        def.setVisibleType(1);
        def.setIsDefault(1);
        def.setCreateTime(new Date());
        groupMapper.insertSelective(def);

        // the member of the sub-department sees the group of its parent department
        assertEquals(Arrays.asList("默认", "全员", "本部门"), names(service.groupList(null)));
        // and a manager sees the groups of the departments it manages
        UserRoleRespDto manager = new UserRoleRespDto();
        // A role whose managed node set holds otherOrg's row id makes 其他部门 visible.
        // TestLogin.login writes the changed info again so the service sees the role.
        manager.setManageNodeIds(Collections.singleton(otherOrg.getId()));
        info.setCurRole(manager);
        TestLogin.login(redisTemplate, prefix, info);
        assertEquals(Arrays.asList("默认", "全员", "本部门", "其他部门"), names(service.groupList(null)));
        // The role is cleared and the login written again, so later calls see the plain member.
        info.setCurRole(null);
        TestLogin.login(redisTemplate, prefix, info);

        String other = groupMapper.groupListByGroupName("其他部门", bizId).get(0).getNum();
        // Adding the child department's id to 其他部门 makes it visible to the member without any
        // role, and it now has two group-org rows.
        service.mod(mod(other, "其他部门", 2, otherDept, child.getWeworkDepartmentId().longValue()));
        assertEquals(Arrays.asList("默认", "全员", "本部门", "其他部门"), names(service.groupList(null)));
        Long otherId = groupMapper.groupListById(other, bizId).getId();
        assertEquals(2, groupOrgMapper.groupOrgList(otherId, bizId).size());

        // Switching back to visibility type 1 removes all of the group's group-org rows.
        service.mod(mod(other, "其他部门", 1));
        assertEquals(Collections.<QuickReplyGroupOrg>emptyList(), groupOrgMapper.groupOrgList(otherId, bizId));
    }

    @Test
    void groupNamesAreUniqueInTheBusiness() {
        service.add(add("报价", 1));
        service.add(add("售后", 1));
        // " 报价" clashes with 報价 once trimmed, and a duplicate name fails with
        // IllegalArgumentException, not BusinessException.
        assertThrows(IllegalArgumentException.class, () -> service.add(add(" 报价", 1)));

        String num = groupMapper.groupListByGroupName("报价", bizId).get(0).getNum();
        // Keeping the same name while switching to visibility type 2 is allowed.
        service.mod(mod(num, "报价", 2, dept.getWeworkDepartmentId().longValue()));
        assertEquals(2, (int) groupMapper.groupListById(num, bizId).getVisibleType());
        assertThrows(IllegalArgumentException.class, () -> service.mod(mod(num, "售后", 1)));
        // An unknown group num fails with BusinessException instead.
        assertThrows(BusinessException.class, () -> service.mod(mod("nope" + uid(), "新", 1)));
        // 报价 is still listed, because its department dept is the parent of the member's
        // department.
        assertEquals(Arrays.asList("报价", "售后"), names(service.groupList(null)));
    }

    /**
     * nodeIds are WeChat Work department ids, not Organization row ids. With no ids given, the
     * list is empty rather than null.
     */
    static GroupAddReqDto add(String name, int visibleType, Long... nodeIds) {
        GroupAddReqDto dto = new GroupAddReqDto();
        dto.setGroupName(name);
        dto.setVisibleType(visibleType);
        dto.setNodeIds(Arrays.asList(nodeIds));
        return dto;
    }

    static GroupModReqDto mod(String id, String name, int visibleType, Long... nodeIds) {
        GroupModReqDto dto = new GroupModReqDto();
        dto.setId(id);
        dto.setGroupName(name);
        dto.setVisibleType(visibleType);
        dto.setNodeIds(Arrays.asList(nodeIds));
        return dto;
    }

    static List<String> names(List<GroupListRespDto> groups) {
        return groups.stream().map(GroupListRespDto::getGroupName).collect(Collectors.toList());
    }
}

/*
 * Tests a plan group whose members include a department. The test inserts an organization mapped
 * to a random WeChat Work department with me in it. It makes a plan whose group names other
 * directly plus that department, and checks that the member rows, the plan detail and the plan
 * list show the department and that the generated code lists both users. It then sends department
 * change messages to updateQrcodeByDeptMod. While a refresh task for the code is pending, further
 * messages add no second task; once the tasks are removed, the same message queues the code again.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.LongIdAndNameDto;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.entity.MarketingRefreshQrcodeTask;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRefreshQrcodeTaskMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDto;
import com.syrizo.scrm.marketing.service.ConfigMarketQrcodeTaskService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.marketing.service.MarketingUserService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Group members given as departments: shown by name, put on the group's code, and re-synced when the department goes. */
@SpringBootTest(classes = Main.class)
class MarketingUserServiceImpTest extends MarketingTestSupport {
    @Autowired MarketingUserService userService;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;
    @Autowired ConfigMarketQrcodeTaskService taskService;
    @Autowired MarketingQrcodeService qrcodeService;
    @Autowired MarketingRefreshQrcodeTaskMapper refreshMapper;

    @Test
    void aDepartmentsMembersJoinTheGroupCode() throws Exception {
        // A random id of 100000 or more keeps this department apart from those written by other
        // runs. The child department below uses department + 1.
        int department = 100_000 + (int) (Math.random() * 1_000_000_000);
        Organization o = new Organization();
        o.setBizId(biz.getId());
        o.setCorpId(corpId);
        o.setPid(0L);
        o.setName("sales");
        // The organization is tied to the WeChat Work department by this id, and the membership
        // row below uses the same id.
        o.setWeworkDepartmentId(department);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        WeworkDepartmentUser du = new WeworkDepartmentUser();
        du.setBizId(biz.getId());
        du.setCorpId(corpId);
        // Membership links the member's WeChat Work user id, not its num, to the department id.
        du.setWeworkUserId(me.getWeworkUserId());
        du.setDepartmentId(department);
        du.setIsDeleted(0);
        departmentUserMapper.insertSelective(du);

        MarketingPlanDto dto = planDto("dept-" + uid());
        MarketingPlanGroupDto g = dto.getGroups().get(0);
        g.setAllocType(-1);
        // Only other is named directly; me joins through the department.
        g.setWeworkUserIds(new ArrayList<>(Arrays.asList(other.getNum())));
        g.setDeptIds(new ArrayList<>(Arrays.asList(o.getId())));
        MarketingPlan plan = add(dto);
        Long groupId = groupUsers(plan).get(0).getPlanGroupId();
        // Member rows carry orgId 0 for the directly named member and the organization id for the
        // department, so when sorted they read [0, o.getId()].
        assertEquals(Arrays.asList(0L, o.getId()), userService.queryGroupUser(biz.getId(), corpId, plan.getId(), groupId).stream()
                .map(MarketingPlanGroupUser::getOrgId).sorted().collect(Collectors.toList()));
        BaseDto id = new BaseDto();
        id.setId(plan.getNum());
        List<LongIdAndNameDto> depts = ((MarketingPlanDetailDto) planService.getMarketingPlan(id)).getGroups().get(0).getDeptList();
        assertEquals(Arrays.asList("sales"), depts.stream().map(LongIdAndNameDto::getName).collect(Collectors.toList()));
        MarketingListParams byName = new MarketingListParams();
        byName.setName(plan.getName());
        assertEquals(o.getId(), planService.list(byName).get(0).getDeptList().get(0).getId());

        MarketingQrcode code = qrcodes(plan).get(0);
        // handTask makes the code. The loop polls up to about five seconds until isSync leaves 0.
        taskService.handTask(code.getId());
        for (int i = 0; i < 50 && qrcodeMapper.selectByPrimaryKey(code.getId()).getIsSync() == 0; i++) {
            Thread.sleep(100);
        }
        JsonNode way = new RestTemplate().getForObject(qrcodeMapper.selectByPrimaryKey(code.getId()).getQrCodeUrl(), JsonNode.class);
        List<String> users = new ArrayList<>();
        // The code's user field must hold both WeChat Work ids: other's, and me's through the
        // department. Both lists are sorted so order doesn't matter.
        way.path("user").forEach(u -> users.add(u.asText()));
        users.sort(null);
        List<String> expected = new ArrayList<>(Arrays.asList(me.getWeworkUserId(), other.getWeworkUserId()));
        expected.sort(null);
        assertEquals(expected, users);

        // a member joins a sub-department: the plans of its parent get their codes queued for a refresh, once
        Organization child = new Organization();
        child.setBizId(biz.getId());
        child.setCorpId(corpId);
        child.setPid(o.getId());
        child.setName("sales-east");
        // The child department is department + 1, with the first organization as its parent.
        child.setWeworkDepartmentId(department + 1);
        child.setIsDeleted(0);
        organizationMapper.insertSelective(child);
        UserModDto moved = new UserModDto();
        // Message type 4 carries a user added to the child department.
        moved.setAddDeptIds(Arrays.asList(department + 1));
        DepartmentModMsg msg = new DepartmentModMsg();
        msg.setCorpId(corpId);
        msg.setMsgType(4);
        msg.setUserList(Arrays.asList(moved));
        qrcodeService.updateQrcodeByDeptMod(msg);
        MarketingRefreshQrcodeTask probe = new MarketingRefreshQrcodeTask();
        probe.setMarketingQrcodeId(code.getId());
        List<MarketingRefreshQrcodeTask> tasks = refreshMapper.select(probe);
        // One pending task for the plan's code.
        assertEquals(1, tasks.size());
        assertEquals(0, tasks.get(0).getIsSync());
        // the department is deleted in WeChat Work
        msg.setMsgType(2);
        msg.setDelDeptIds(Arrays.asList(department));
        qrcodeService.updateQrcodeByDeptMod(msg);
        // The task from the type-4 message is still pending, so the delete message adds no second
        // one.
        assertEquals(1, refreshMapper.select(probe).size());
        // Once the task rows are gone, the same delete message queues the code again.
        refreshMapper.delete(probe);
        qrcodeService.updateQrcodeByDeptMod(msg);
        assertEquals(1, refreshMapper.select(probe).size());
    }
}

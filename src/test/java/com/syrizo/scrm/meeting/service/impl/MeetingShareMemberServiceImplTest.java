/*
 * Tests the meeting share-member service with members, departments and organization nodes inserted
 * through the mappers. Organization nodes carry a WeChat Work department id and a parent node, and
 * department-user rows place members in those departments. Sharing a node therefore reaches the
 * members of the departments beneath it. The tests check how chosen and department members are
 * merged and how a meeting's list is rebuilt from its stored request JSON. They also check how
 * batch updates replace member and organization rows, and how department-change messages add or
 * remove department-given shares on meetings with status 0 but not status 1.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareMembers;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareOrg;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareMembersMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareOrgMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;
import com.syrizo.scrm.meeting.service.MeetingShareMemberService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Who a meeting is shared with: chosen members, members of chosen departments, and department changes. */
@SpringBootTest(classes = Main.class)
class MeetingShareMemberServiceImplTest extends ContactTestSupport {
    @Autowired MeetingShareMemberService service;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingShareMembersMapper membersMapper;
    @Autowired MeetingShareOrgMapper orgMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;

    /** Members are active and give out no QR code (other jobs go through every corp's members). */
    @Override
    protected WeworkUser member(String name) {
        return active(super.member(name), 0);
    }

    /** A node of the business for a new WeChat Work department; answers the node id. */
    private Long org(Long pid, Integer deptId) {
        Organization o = new Organization();
        o.setBizId(biz.getId());
        o.setCorpId(corpId);
        o.setPid(pid);
        o.setName("dept " + deptId);
        o.setWeworkDepartmentId(deptId);
        o.setIsDeleted(0);
        // The insert fills in the generated id that is returned below; the tests pass 0 as pid for
        // a top-level node.
        organizationMapper.insertSelective(o);
        return o.getId();
    }

    private static int dept() {
        // Random department id in [100,000,000, 2,000,000,000), below Integer.MAX_VALUE, so
        // departments from separate tests and runs are unlikely to collide.
        return ThreadLocalRandom.current().nextInt(100_000_000, 2_000_000_000);
    }

    private void inDept(WeworkUser u, int deptId) {
        WeworkDepartmentUser d = new WeworkDepartmentUser();
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        // Department membership is keyed by wework user id, while share rows are read back by
        // member num.
        d.setWeworkUserId(u.getWeworkUserId());
        d.setDepartmentId(deptId);
        d.setIsDeleted(0);
        departmentUserMapper.insertSelective(d);
    }

    /**
     * The tests use status 0 for meetings that department changes must update and 1 for a meeting
     * they must leave alone. params holds a saved request as JSON, or is null.
     */
    private Meeting meeting(int status, String params) {
        Meeting m = new Meeting();
        m.setNum("mt" + uid());
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setTitle("shared " + uid());
        m.setType(1);
        m.setStatus(status);
        m.setParams(params);
        m.setIsDeleted(0);
        meetingMapper.insertSelective(m);
        return m;
    }

    /** The meeting's live share rows: member num to hidden. */
    private Map<String, Integer> shares(Meeting m) {
        Map<String, Integer> out = new HashMap<>();
        // If a member had two rows, the later row's hidden flag would win in the map.
        for (MeetingShareMembers s : membersMapper.selectByMeetingId(m.getId())) {
            out.put(s.getWeworkUserNum(), s.getHidden());
        }
        return out;
    }

    /**
     * Hidden 0 marks a directly chosen member and 1 a member reached through a department, as the
     * assertions below expect.
     */
    private static ShareMemberDto share(WeworkUser u, int hidden) {
        ShareMemberDto d = new ShareMemberDto();
        d.setWeworkUserNum(u.getNum());
        d.setWeworkUserId(u.getWeworkUserId());
        d.setHidden(hidden);
        return d;
    }

    @Test
    void chosenMembersAreShownAndDepartmentMembersHidden() {
        // The child node sits under the parent node. staff and me are in the child department, so
        // sharing the parent reaches them through the child.
        int parentDept = dept();
        int childDept = dept();
        Long parent = org(0L, parentDept);
        org(parent, childDept);
        WeworkUser staff = member("staff");
        inDept(staff, childDept);
        inDept(me, childDept);

        // me is asked for twice, and one num matches no member. The duplicate collapses and the
        // unknown num is dropped, leaving two entries.
        List<ShareMemberDto> list = service.getShareMembers(biz.getId(), corpId,
                Lists.newArrayList(me.getNum(), "wunone" + uid(), me.getNum()), Lists.newArrayList(parent));
        Map<String, Integer> hidden = list.stream().collect(Collectors.toMap(ShareMemberDto::getWeworkUserNum, ShareMemberDto::getHidden));
        assertEquals(2, list.size());
        // me is both chosen and in the shared department, and the direct choice wins with hidden
        // 0; staff arrives only through the department, with hidden 1.
        assertEquals(0, hidden.get(me.getNum()));
        assertEquals(1, hidden.get(staff.getNum()));
        // Chosen members come first, so the department member is at index 1 and carries its wework
        // user id.
        assertEquals(staff.getWeworkUserId(), list.get(1).getWeworkUserId());
        // A null member list and no nodes give an empty result rather than an error.
        assertTrue(service.getShareMembers(biz.getId(), corpId, null, Collections.emptyList()).isEmpty());

        // a meeting's members are worked out again from the request it was saved with
        Meeting m = meeting(0, "{\"weworkUserNums\":[\"" + other.getNum() + "\"],\"nodeIds\":[" + parent + "]}");
        assertEquals(Lists.newArrayList(other.getNum(), me.getNum(), staff.getNum()).stream().sorted().collect(Collectors.toList()),
                service.getShareMembers(biz.getId(), corpId, m.getId()).stream().sorted().collect(Collectors.toList()));
        // Params that are not JSON give an empty list instead of an exception.
        assertTrue(service.getShareMembers(biz.getId(), corpId, meeting(0, "not json").getId()).isEmpty());
        // A blank corp id is rejected.
        assertThrows(IllegalArgumentException.class, () -> service.getShareMembers(biz.getId(), " ", m.getId()));
    }

    @Test
    void updatesKeepWhatStaysAndReplaceTheRest() {
        Meeting m = meeting(0, null);
        WeworkUser third = member("third");
        // After saving me and other, the update keeps me with hidden changed to 1, drops other and
        // adds third, so the stored rows end up matching the update list.
        service.batchSaveMembers(biz.getId(), corpId, user.getId(), m.getId(), Lists.newArrayList(share(me, 0), share(other, 0)));
        service.batchUpdateMembers(biz.getId(), corpId, user.getId(), m.getId(), Lists.newArrayList(share(me, 1), share(third, 0)));
        Map<String, Integer> expected = new HashMap<>();
        expected.put(me.getNum(), 1);
        expected.put(third.getNum(), 0);
        assertEquals(expected, shares(m));

        // 11 is given twice and one entry is null. After the update to 12 and 13, exactly those
        // two nodes remain with one row each, and 11 is gone.
        service.batchSaveOrganizations(biz.getId(), user.getId(), m.getId(), Lists.newArrayList(11L, 11L, null, 12L));
        service.batchUpdateOrganizations(biz.getId(), user.getId(), m.getId(), Lists.newArrayList(12L, 13L));
        assertEquals(Lists.newArrayList(12L, 13L),
                orgMapper.selectByMeetingId(m.getId()).stream().map(MeetingShareOrg::getOrgId).sorted().collect(Collectors.toList()));
        // An empty update removes every node row of the meeting.
        service.batchUpdateOrganizations(biz.getId(), user.getId(), m.getId(), Collections.emptyList());
        assertTrue(orgMapper.selectByMeetingId(m.getId()).isEmpty());
    }

    /**
     * Builds a message of one type for one user. It holds the nodes the user now sits under plus
     * the department ids added and removed. The user list is mutable, so a test can append more
     * users.
     */
    private DepartmentModMsg msg(int type, WeworkUser u, List<Long> parentNodes, List<Integer> addDepts, List<Integer> delDepts) {
        UserModDto d = new UserModDto();
        d.setWeworkUserNum(u.getNum());
        d.setWeworkUserId(u.getWeworkUserId());
        d.setParentNodeIds(parentNodes);
        d.setAddDeptIds(addDepts);
        d.setDelDeptIds(delDepts);
        DepartmentModMsg m = new DepartmentModMsg();
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setMsgType(type);
        m.setUserList(Lists.newArrayList(d));
        return m;
    }

    @Test
    void departmentChangesFollowTheSharedDepartments() {
        int deptId = dept();
        Long shared = org(0L, deptId);
        Long elsewhere = org(0L, dept());
        Meeting open = meeting(0, null);
        Meeting started = meeting(1, null);
        // Both meetings share the same node, but only open gets a chosen member.
        for (Meeting m : Lists.newArrayList(open, started)) {
            service.batchSaveOrganizations(biz.getId(), user.getId(), m.getId(), Lists.newArrayList(shared));
        }
        service.batchSaveMembers(biz.getId(), corpId, user.getId(), open.getId(), Lists.newArrayList(share(other, 0)));
        WeworkUser joiner = member("joiner");

        // a new member of a shared department joins the meetings not yet started, once
        service.onDepartmentMod(msg(3, joiner, Lists.newArrayList(shared), Lists.newArrayList(deptId), null));
        service.onDepartmentMod(msg(4, joiner, Lists.newArrayList(shared), Lists.newArrayList(deptId), null));
        assertEquals(1, shares(open).get(joiner.getNum()));
        assertEquals(1, membersMapper.selectByMeetingId(open.getId()).stream().filter(s -> s.getWeworkUserNum().equals(joiner.getNum())).count());
        assertTrue(shares(started).isEmpty());

        // leaving for a department the meeting is not shared with takes the member out
        service.onDepartmentMod(msg(4, joiner, Lists.newArrayList(elsewhere), null, Lists.newArrayList(deptId)));
        assertEquals(Collections.singletonMap(other.getNum(), 0), shares(open));

        // a deleted user loses only the shares a department gave; an unknown message type changes nothing
        service.onDepartmentMod(msg(3, joiner, Lists.newArrayList(shared), Lists.newArrayList(deptId), null));
        // Type 9 is not acted on: other's share is untouched.
        service.onDepartmentMod(msg(9, other, null, null, null));
        DepartmentModMsg deleted = msg(5, joiner, null, null, null);
        // One type 5 message carries both users: joiner's department share goes, while other's
        // direct share stays.
        deleted.getUserList().add(msg(5, other, null, null, null).getUserList().get(0));
        service.onDepartmentMod(deleted);
        assertEquals(Collections.singletonMap(other.getNum(), 0), shares(open));
    }

    @Test
    void movingToADepartmentWithoutMeetingsTakesTheMemberOut() {
        int deptId = dept();
        int newDept = dept();
        Long shared = org(0L, deptId);
        Long elsewhere = org(0L, newDept);
        Meeting open = meeting(0, null);
        service.batchSaveOrganizations(biz.getId(), user.getId(), open.getId(), Lists.newArrayList(shared));
        WeworkUser mover = member("mover");
        // Type 3 adds mover to open through the shared department, hidden 1.
        service.onDepartmentMod(msg(3, mover, Lists.newArrayList(shared), Lists.newArrayList(deptId), null));
        assertEquals(Collections.singletonMap(mover.getNum(), 1), shares(open));

        // Moving from the shared department to one whose node no meeting shares deletes open's
        // only share.
        service.onDepartmentMod(msg(4, mover, Lists.newArrayList(elsewhere), Lists.newArrayList(newDept), Lists.newArrayList(deptId)));
        assertTrue(shares(open).isEmpty());
    }
}

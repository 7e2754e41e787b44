/*
 * Builds one DTO per organization, holding its id, its name and the members of the department set
 * that DepartmentService returns for its enterprise WeChat department. For each organization it
 * makes three lookups in sequence: that department set, the member ids in those departments, then
 * the member rows. The rows are reduced to num, name and avatar. The output follows the order in
 * which the mapper returns the organizations.
 */
package com.syrizo.scrm.wework.weworkuser.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.service.ScrmWeworkUserService;
import com.syrizo.scrm.common.service.dto.OrgUserDto;
import com.syrizo.scrm.common.service.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.department.service.DepartmentService;

import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ScrmWeworkUserServiceImpl implements ScrmWeworkUserService {

    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private DepartmentService departmentService;

    @Override
    public List<OrgUserDto> getOrgOfWeworkUser(List<Long> deptIds) {
        // An empty or null input returns an empty list without touching the database.
        if (CollectionUtils.isEmpty(deptIds)) {
            return Lists.newArrayList();
        }
        List<Organization> orgList = organizationMapper.selectOrgByIds(deptIds);
        // One entry is produced for each organization the mapper returns, not for each requested
        // id; if none are returned, the result is an empty list.
        if (CollectionUtils.isEmpty(orgList)) {
            return Lists.newArrayList();
        }
        List<OrgUserDto> result = Lists.newArrayListWithCapacity(orgList.size());
        for (Organization org : orgList) {
            OrgUserDto orgUserDto = new OrgUserDto();
            // deptId carries the organization's own id, not its enterprise WeChat department id,
            // which is used only for the department lookup below.
            orgUserDto.setDeptId(org.getId());
            orgUserDto.setDeptName(org.getName());
            // 子部门
            Set<Integer> departments = departmentService.getChildDepartment(org.getCorpId(), org.getWeworkDepartmentId(), true);
            // 查询部门下员工id
            Set<String> weworkUserIds = weworkDepartmentUserMapper.selectByCorpIdAndDepartmentIds(org.getCorpId(), departments, true);
            // These lookups run again for every organization, so the number of calls grows with
            // the size of orgList; member order follows this query's result.
            List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(org.getCorpId(), weworkUserIds);
            List<WeworkUserInfo> members = Lists.newArrayListWithCapacity(weworkUsers.size());
            weworkUsers.forEach(it -> {
                WeworkUserInfo userInfo = new WeworkUserInfo();
                // Only num, name and avatar are copied, so the member id itself does not appear in
                // the DTO.
                userInfo.setWeworkUserNum(it.getNum());
                userInfo.setName(it.getName());
                userInfo.setAvatar(it.getAvatar());
                members.add(userInfo);
            });
            orgUserDto.setMembers(members);

            result.add(orgUserDto);
        }
        return result;
    }
}

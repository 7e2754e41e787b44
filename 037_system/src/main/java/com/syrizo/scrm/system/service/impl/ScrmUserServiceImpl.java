/*
 * Serves user lookups for other services by querying UserMapper and RoleMapper and turning User
 * rows into id-to-name maps or UserSimpleInfo lists. Most methods first reject null or empty input
 * with a warning log. In that case they return an immutable empty collection, or null for
 * single-value lookups. They then query the mapper and return empty again when it finds no rows.
 * Display names use the WeWork user name whenever the WeWork user id is non-blank, and the local
 * name otherwise.
 */
package com.syrizo.scrm.system.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.service.ScrmUserService;
import com.syrizo.scrm.service.dto.resp.UserSimpleInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScrmUserServiceImpl implements ScrmUserService {


    private static final Logger log = LoggerFactory.getLogger(ScrmUserServiceImpl.class);


    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RoleMapper roleMapper;


    /**
     * 根据用户id列表查询用户名称
     */
    @Override
    public Map<Long, String> getNameByIds(Collection<Long> ids) {
        // A null or empty collection short-circuits before any query, and the shared immutable
        // empty map must not be written to by callers.
        if (CollectionUtils.isEmpty(ids)) {
            log.warn("user ids 为空");
            return Collections.emptyMap();
        }

        List<User> users = userMapper.getUserInfoByIds(ids);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据user ids:{}未查询到记录", ids);
            return Collections.emptyMap();
        }

        // If the mapper returns the same id twice, the later row's name overwrites the earlier
        // one.
        Map<Long, String> map = Maps.newHashMap();

        for (User user : users) {

            //已绑定企业微信的显示为 ---已同步企业微信 的昵称
            if (StringUtils.isNotBlank(user.getWeworkUserId())) {
                // Example: user 7 with name "A", a non-blank WeWork id and WeWork name "B" maps to
                // 7→"B". With a WeWork id that is null, empty or whitespace, it maps to 7→"A".
                map.put(user.getId(), user.getWeworkUserName());
            } else {
                map.put(user.getId(), user.getName());
            }
        }
        return map;
    }




    @Override
    public Long getIdByNum(String num) {
        // A null, empty or whitespace num returns null without querying, so callers must handle
        // null.
        if (StringUtils.isBlank(num)) {
            log.warn("user num is blank");
            return null;
        }

        return userMapper.getIdByNum(num);
    }



    @Override
    public String getNumById(Long id) {
        // A null id returns null without querying.
        if (id == null) {
            log.warn("user id is null");
            return null;
        }

        return userMapper.getNumById(id);
    }


    @Override
    public List<UserSimpleInfo> getUserInfoByIds(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            log.warn("user ids 为空");
            return Collections.emptyList();
        }

        List<User> users = userMapper.getUserInfoByIds(ids);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据user ids:{}未查询到记录", ids);
            return Collections.emptyList();
        }


        // One DTO is built per returned row, so ids with no matching row are simply absent, and
        // the result follows the mapper's row order.
        List<UserSimpleInfo> result = Lists.newArrayListWithCapacity(users.size());

        for (User user : users) {
            UserSimpleInfo dto = new UserSimpleInfo();
            dto.setId(user.getId());
            dto.setNum(user.getNum());
            // The WeWork id is copied whether or not it is blank, so callers can see which name
            // source was chosen.
            dto.setWeworkUserId(user.getWeworkUserId());

            //已绑定企业微信的显示为 ---已同步企业微信 的昵称
            if (StringUtils.isNotBlank(user.getWeworkUserId())) {
                dto.setName(user.getWeworkUserName());

            } else {
                //TODO 客服有没有离职的可能
                dto.setName(user.getName());
            }

            result.add(dto);
        }

        return result;
    }

    @Override
    public List<UserSimpleInfo> getUserInfoByNums(Collection<String> nums) {
        if (CollectionUtils.isEmpty(nums)) {
            log.warn("user nums 为空");
            return Collections.emptyList();
        }

        // This mirrors getUserInfoByIds but matches on num, and the name rule is identical, so a
        // change to one should be made in both.
        List<User> users = userMapper.getUserInfoByNums(nums);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据user nums:{}未查询到记录", nums);
            return Collections.emptyList();
        }

        List<UserSimpleInfo> result = Lists.newArrayListWithCapacity(users.size());

        for (User user : users) {
            UserSimpleInfo dto = new UserSimpleInfo();
            dto.setId(user.getId());
            dto.setNum(user.getNum());
            dto.setWeworkUserId(user.getWeworkUserId());

            //已绑定企业微信的显示为 ---已同步企业微信 的昵称
            if (StringUtils.isNotBlank(user.getWeworkUserId())) {
                dto.setName(user.getWeworkUserName());
            } else {
                //TODO 客服有没有离职的可能
                dto.setName(user.getName());
            }

            result.add(dto);
        }
        return result;
    }


    @Override
    public Set<Long> queryIdsByNodeIds(Collection<Long> nodeIds) {

        if (CollectionUtils.isEmpty(nodeIds)) {
            log.warn("node ids 为空");
            return Collections.emptySet();
        }

        // Only empty input is guarded; the mapper's set is returned as is.
        return userMapper.queryUserIdsByNodeIds(nodeIds);
    }

    @Override
    public Integer getUserRoleOrgType(Long roleId) {
        // roleId is passed to the mapper without a null check.
        return roleMapper.selectOrgTypeByRoleId(roleId);
    }

}

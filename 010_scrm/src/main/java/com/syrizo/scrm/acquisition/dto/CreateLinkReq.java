/*
 * Request for creating or editing a link, covering its name, type, target members and departments,
 * whether adding a friend skips verification, and the remark, welcome message and tags applied
 * after the add. Callers run validate before a create and validateEdit before an edit.
 */
package com.syrizo.scrm.acquisition.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.addfriend.dto.WelcomeDto;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class CreateLinkReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 链接id：编辑时需要 */
    private String id;

    /** 链接名称 */
    private String name;

    /** 链接类型：1或2 */
    private Integer linkType;

    /** 成员列表 */
    private List<String> memberList;

    /** 部门列表 */
    private List<String> deptList;

    /** 添加好友是否免验证：1-是；0-否 */
    private Integer skipVerify;

    /** 添加后备注 */
    private String addFriendRemark;

    /** 设置添加后欢迎语 */
    private WelcomeDto addFriendWelcome;

    /** 设置添加后用户打标 */
    private List<StrIdAndNameDto> tags;

    /**
     * Checks run in order and stop at the first failure, so only one problem is reported; e.g.
     * name "a", linkType 3 and skipVerify null fails on linkType.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name 不能为空");
        Preconditions.checkArgument(linkType != null && (linkType == 1 || linkType == 2), "linkType 参数只能是1或者2");
        Preconditions.checkArgument(skipVerify != null && (skipVerify == 1 || skipVerify == 0), "skipVerify 参数只能是0或者1");
        // A null list counts as empty, so memberList null with deptList ["d1"] passes.
        if (CollectionUtils.isEmpty(memberList) && CollectionUtils.isEmpty(deptList)) {
            throw new IllegalArgumentException("成员和部门不能同时为空");
        }
    }

    /**
     * 编辑时校验。
     */
    public void validateEdit() {
        // Edit check also requires id but skips linkType, so an edit with linkType null passes.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "获客链接id参数不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name 不能为空");
        Preconditions.checkArgument(skipVerify != null && (skipVerify == 1 || skipVerify == 0), "skipVerify 参数只能是0或者1");
        if (CollectionUtils.isEmpty(memberList) && CollectionUtils.isEmpty(deptList)) {
            throw new IllegalArgumentException("成员和部门不能同时为空");
        }
    }

}

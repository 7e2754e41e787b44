/*
 * Serializable settings listing the IDs of the classes, grades and nodes a sub-account is
 * responsible for.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for the three lists.
 */
@Data
public class UserManagerConfig implements Serializable {
    /** 子账号负责的班级 */
    private List<Long> managerClass;
    /** 子账号负责的年级 */
    private List<Long> managerGrade;
    /** 子账号负责的学管点 */
    private List<Long> managerNode;
}

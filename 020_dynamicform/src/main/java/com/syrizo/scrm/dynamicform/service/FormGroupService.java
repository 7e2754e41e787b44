/*
 * Declares adding, renaming, deleting and listing form groups, all through FormGroupDto.
 */
package com.syrizo.scrm.dynamicform.service;

import com.syrizo.scrm.dynamicform.dto.FormGroupDto;

import java.util.List;

/**
 * 分组Service
 */
public interface FormGroupService {

    void add(FormGroupDto param);

    void mod(FormGroupDto params);

    void del(FormGroupDto params);

    List<FormGroupDto> list(FormGroupDto params);
}

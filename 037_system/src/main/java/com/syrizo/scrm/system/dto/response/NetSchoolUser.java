/*
 * Summarises a net-school user: id, mobile, nickname and the organizations in orgList.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校用户及其所在校区
 */
@Data
public class NetSchoolUser {

    private Integer id;

    private String mobile;

    private String nickname;

    private List<NetSchoolOrganization> orgList;
}

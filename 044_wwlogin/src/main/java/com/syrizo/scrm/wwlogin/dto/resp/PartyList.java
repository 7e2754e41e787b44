/*
 * Deserializes a nested shape: party_list holds another PartyList, and that inner object's list
 * field carries the departments.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

import java.util.List;

/**
 * 部门列表：外层的party_list包着部门的list
 */
@Data
public class PartyList {

	@JsonAlias("party_list")
	private PartyList partyList;

	private List<Party> list;

}

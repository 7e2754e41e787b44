/*
 * Holds one branch school name, with accessors generated by Lombok @Data.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

@Data
public class BranchSchoolReqDto {

    private String branchSchoolName;

}

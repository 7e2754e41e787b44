/*
 * Empty, serializable request for listing net school sign types.
 */
package com.syrizo.scrm.system.dto.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class NetSchoolSignTypeListReqDto implements Serializable {

}

/*
 * Serializable wrapper around a single list of position names, with Lombok accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 职位
 */
@Data
public class PositionRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> positions;
}

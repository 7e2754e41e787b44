package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;

@Data
public class AllocateInfo implements Serializable {
}

package com.syrizo.scrm.common.service.dto.req;

import lombok.Data;

import java.io.Serializable;

@Data
public class ProcessContent implements Serializable {
}

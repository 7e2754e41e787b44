package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class UrlInfoDto implements Serializable {
}

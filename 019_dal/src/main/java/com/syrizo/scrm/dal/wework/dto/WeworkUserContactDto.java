package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

@Data
public class WeworkUserContactDto {
}

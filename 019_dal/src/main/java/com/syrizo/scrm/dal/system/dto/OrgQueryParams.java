package com.syrizo.scrm.dal.system.dto;

import lombok.Data;

@Data
public class OrgQueryParams {
}

package com.syrizo.scrm.dal.official.base.dto;

import lombok.Data;

@Data
public class UserQueryParam {
}

package com.syrizo.scrm.dal.permission.dto;

import lombok.Data;

@Data
public class UserQueryParams {
}

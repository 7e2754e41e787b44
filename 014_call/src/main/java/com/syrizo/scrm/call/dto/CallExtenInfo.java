package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 分机信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallExtenInfo {
    /**
     * 分机数量
     */
    @JsonProperty("exten_count")
    @JsonAlias("extenCount")
    private Integer extenCount;

    /**
     * 分机号列表
     */
    @JsonProperty("extens")
    @JsonAlias("extens")
    private List<String> extens;
}

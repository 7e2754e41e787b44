/*
 * Holds a list of results of any element type together with a total count.
 */
package com.syrizo.scrm.applet.dto;

import java.util.List;

import lombok.Data;

@Data
public class PullResult {

    /**
     * data结果集
     */
    private List<?> resultList;

    /**
     * 总数
     */
    private Integer totalNum;

}

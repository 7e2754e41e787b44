/*
 * A serializable pair of keyword id and word.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.io.Serializable;

import lombok.Data;

/**
 * 百家云直播间里的一个关键词
 */
@Data
public class KeywordResp implements Serializable {

    /**
     * Fixed so that serialized keywords stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String word;
}

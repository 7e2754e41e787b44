/*
 * Tracks an import task's progress: total, handled, successful and failed row counts, plus an
 * error file link.
 */
package com.syrizo.scrm.customerupdate.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = false)
public class ImportProgress {

    private String taskId;

    private int state;

    private int totalCount;

    private int dealCount;

    private int success;

    private int failedCount;

    private String errorUrl;

    /**
     * Jackson leaves these three fields out of JSON output.
     */
    @JsonIgnore
    private String errorFileName;

    @JsonIgnore
    private String errorFileSize;

    @JsonIgnore
    private int costTime;


}

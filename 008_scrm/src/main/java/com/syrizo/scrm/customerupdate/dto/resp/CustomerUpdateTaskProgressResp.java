/*
 * Plain progress holder whose primitive int fields default to zero when unset; @Data supplies the
 * accessors.
 */
package com.syrizo.scrm.customerupdate.dto.resp;

import lombok.Data;

@Data
public class CustomerUpdateTaskProgressResp {

    private int state;

    private int current;

    private int totalCount;

    private int successCount;

    private int failedCount;

    private String errorUrl;

}

/*
 * Holds four request parameters in a serializable bean whose setters store each argument as given
 * and whose getters return it, with no validation or copying.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;
import java.util.List;

public class ScrmChannelReq implements Serializable {
    /**
     * A fixed serialization version id keeps serialized forms readable across recompiles as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 1793042541837923590L;
    private Long bizId;
    private List<Long> queryIds;
    private List<String> queryNums;
    /**
     * Boxed Boolean stays null until set, so callers must check for null before unboxing it.
     */
    private Boolean showChild;

    public void setBizId(final Long bizId) {
        this.bizId = bizId;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through the
     * getter.
     */
    public void setQueryIds(final List<Long> queryIds) {
        this.queryIds = queryIds;
    }

    public void setQueryNums(final List<String> queryNums) {
        this.queryNums = queryNums;
    }

    public void setShowChild(final Boolean showChild) {
        this.showChild = showChild;
    }

    public Long getBizId() {
        return this.bizId;
    }

    public List<Long> getQueryIds() {
        return this.queryIds;
    }

    public List<String> getQueryNums() {
        return this.queryNums;
    }

    public Boolean getShowChild() {
        return this.showChild;
    }
}

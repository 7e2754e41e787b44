/*
 * Carries two lists of string ids, vids and pids, with value equality and hashing that compare
 * list contents in order.
 */
package com.syrizo.scrm.wwlogin.dto.req;

import java.util.List;

public class CreateReq {
    /**
     * Both lists start null and the setters store the caller's list itself, so later changes to
     * that list show through this object and alter its hash.
     */
    private List<String> vids;
    private List<String> pids;
    public List<String> getVids() {
        return vids;
    }

    public List<String> getPids() {
        return pids;
    }

    public void setVids(final List<String> vids) {
        this.vids = vids;
    }

    public void setPids(final List<String> pids) {
        this.pids = pids;
    }

    /**
     * List.equals compares element by element in order, so the same ids in a different order make
     * two requests unequal; a null list equals only a null list.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CreateReq)) return false;
        final CreateReq other = (CreateReq) o;
        if (!other.canEqual(this)) return false;
        final Object this$vids = this.getVids();
        final Object other$vids = other.getVids();
        if (this$vids == null ? other$vids != null : !this$vids.equals(other$vids)) return false;
        final Object this$pids = this.getPids();
        final Object other$pids = other.getPids();
        if (this$pids == null ? other$pids != null : !this$pids.equals(other$pids)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CreateReq;
    }

    /**
     * Two steps of result*59 plus hash, with 43 for null: both lists null gives (1*59+43)*59+43 =
     * 102*59+43 = 6061.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $vids = this.getVids();
        result = result * PRIME + ($vids == null ? 43 : $vids.hashCode());
        final Object $pids = this.getPids();
        result = result * PRIME + ($pids == null ? 43 : $pids.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CreateReq(vids=" + this.getVids() + ", pids=" + this.getPids() + ")";
    }
}

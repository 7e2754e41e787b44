/* Stand-in for the ad service's allocation-cache answer (outside code): the id of the cache taken for a rule. */
package cn.mirevo.ad.common.resp.alloc;

import lombok.Data;

@Data
public class CreateAllocCacheResp {
    private String allocCacheId;
}

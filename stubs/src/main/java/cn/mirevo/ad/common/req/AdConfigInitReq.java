/* Stand-in for the ad service's request type (outside code): the merchant whose ad configuration is to be set up. */
package cn.mirevo.ad.common.req;

import lombok.Data;

@Data
public class AdConfigInitReq {

    private Long bizId;

    private String cropId;
}

/* Stand-in for the WeChat Work SDK (outside code): the red packet of an archived chat message (WeChat's redpacket: type, wish, totalcnt, totalamount in fen). */
package cn.mirevo.wework.sdk.entity.chat;

import com.fasterxml.jackson.annotation.JsonAlias;
import java.io.Serializable;
import lombok.Data;

@Data
public class RedPacket implements Serializable {
    private Integer type;
    private String wish;
    @JsonAlias("totalcnt")
    private Integer totalCnt;
    @JsonAlias("totalamount")
    private Double totalAmount;
}

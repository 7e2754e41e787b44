/* Stand-in for the link service's answers (outside code): whether a member's phone client is online. */
package cn.mirevo.link.service.response;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeworkStatusInfo implements Serializable {
    private String weworkId;
    private boolean online;
}

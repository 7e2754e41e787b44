/* Stand-in for the net school connector's settings (outside code): how a net school course status maps to a goods status (netschool.status-map in application.yml). */
package cn.mirevo.scrm.netschool.config;

import java.util.HashMap;
import java.util.Map;
import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "netschool")
public class NetSchoolProperties {
    /** net school course status to GoodsSpuStatus status */
    private Map<Integer, Integer> statusMap = new HashMap<>();
}

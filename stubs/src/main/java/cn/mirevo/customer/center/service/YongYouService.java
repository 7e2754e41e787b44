/* Stand-in for the customer centre's Yong You (ERP) connector (outside code): gives each product one ERP product id, kept in memory, the same id on every later call for the product. */
package cn.mirevo.customer.center.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.stereotype.Service;

@Service
public class YongYouService {

    /** product id to its ERP product id. */
    private final Map<String, Long> products = new ConcurrentHashMap<>();
    /** ERP product id to the product's name. */
    private final Map<Long, String> names = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong(1000L);

    /** The ERP id of the product, made (with its name) on the first call. */
    public Long productIdempotentSave(String productName, String productId) {
        return products.computeIfAbsent(productId, k -> {
            Long id = seq.incrementAndGet();
            names.put(id, productName == null ? "" : productName);
            return id;
        });
    }
}

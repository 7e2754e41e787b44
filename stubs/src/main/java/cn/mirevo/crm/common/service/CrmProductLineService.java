/* Stand-in for the CRM's product-line service (outside code); the program holds it but calls nothing on it. */
package cn.mirevo.crm.common.service;

import org.springframework.stereotype.Service;

@Service
public class CrmProductLineService {
}

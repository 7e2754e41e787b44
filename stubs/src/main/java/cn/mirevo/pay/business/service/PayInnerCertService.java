/* Stand-in for the pay service's certificate service (outside code): the program holds it but calls none of its members. */
package cn.mirevo.pay.business.service;

import org.springframework.stereotype.Service;

@Service
public class PayInnerCertService {
}

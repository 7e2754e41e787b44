/* Registers the stand-ins of the maker's remote services (customer centre, CRM, link, trade, pay, ad), which the program is handed as beans. */
package cn.mirevo.stubs;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"cn.mirevo.customer.center", "cn.mirevo.crm", "cn.mirevo.link", "cn.mirevo.trade", "cn.mirevo.pay", "cn.mirevo.ad"})
public class RemoteServicesConfiguration {
}

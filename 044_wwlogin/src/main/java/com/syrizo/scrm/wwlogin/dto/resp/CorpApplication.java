/*
 * Groups a company's apps from a JSON reply into two lists, default apps and open-API apps, with
 * the singular keys default_app and openapi_app mapped onto the plural field names through
 * aliases.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@Data
@ToString
@EqualsAndHashCode
public class CorpApplication {
	
	@JsonAlias("default_app")
	private List<DefaultApp>  defaultApps;
	
	@JsonAlias("openapi_app")
	private List<OpenapiApp>  openapiApps;

	
	@JsonAlias("default_app")
	public void setDefaultApps(List<DefaultApp> defaultApps) {
		this.defaultApps = defaultApps;
	}

	@JsonAlias("openapi_app")
	public void setOpenapiApps(List<OpenapiApp> openapiApps) {
		this.openapiApps = openapiApps;
	}
	
	
	
	
}

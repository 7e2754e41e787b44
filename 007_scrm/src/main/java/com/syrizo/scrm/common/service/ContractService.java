/*
 * Declares a service interface that has no methods of its own.
 */
package com.syrizo.scrm.common.service;

public interface ContractService {
}

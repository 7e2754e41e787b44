/*
 * Declares an empty service contract with no methods for callers to use.
 */
package com.syrizo.scrm.service;

public interface MeetingAppletUrlService {
}

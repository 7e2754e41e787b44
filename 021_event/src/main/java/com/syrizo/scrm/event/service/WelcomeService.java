/*
 * Declares one no-argument, boolean-returning hook for an added contact.
 */
package com.syrizo.scrm.event.service;

public interface WelcomeService {

    boolean onAddExternalContact();

}

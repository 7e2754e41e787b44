/*
 * Declares one no-argument hook that returns a boolean.
 */
package com.syrizo.scrm.event.service;

public interface AttachTagService {

    boolean onAddExternalContact();
}

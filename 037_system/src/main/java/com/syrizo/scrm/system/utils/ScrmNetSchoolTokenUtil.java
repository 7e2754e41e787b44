/*
 * Declares an empty public class with no members or behavior.
 */
package com.syrizo.scrm.system.utils;

public class ScrmNetSchoolTokenUtil {
}

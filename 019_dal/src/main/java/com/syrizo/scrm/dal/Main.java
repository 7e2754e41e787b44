/*
 * An empty public class at the root of the dal package, declaring no fields or methods.
 */
package com.syrizo.scrm.dal;

public class Main {
}

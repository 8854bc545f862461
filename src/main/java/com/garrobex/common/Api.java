/*
 * Holds a single public integer constant, LEVEL, set to 3.
 */
package com.garrobex.common;

public class Api {

    public static final int LEVEL = 3;
}

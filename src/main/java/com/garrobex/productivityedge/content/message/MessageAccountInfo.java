/*
 * Immutable holder that pairs a message account number with its optional colour, icon resource id
 * and package name.
 */
package com.garrobex.productivityedge.content.message;

public class MessageAccountInfo {

    public final long account;
    public final Integer colour;
    public final int iconResourceId;
    public final String packageName;

    public MessageAccountInfo(long account, Integer colour, int iconResourceId, String pkgName) {

        this.account = account;
        this.colour = colour;
        this.iconResourceId = iconResourceId;
        this.packageName = pkgName;
    }
}

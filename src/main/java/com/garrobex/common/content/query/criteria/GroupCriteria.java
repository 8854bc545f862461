/*
 * Wraps one criterion in parentheses so it acts as a unit when joined with others, and passes its
 * arguments through unchanged. A null inner criterion renders as an empty string with no
 * arguments.
 */
package com.garrobex.common.content.query.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Content criteria descriptor for compound grouping.
 *
 */
public class GroupCriteria extends ContentCriteria {

    private ContentCriteria mInner;

    public GroupCriteria(ContentCriteria innerCriteria){
        mInner = innerCriteria;
    }

    @Override
    public String buildSelection() {
        String ret = "";
        if(mInner != null) {
            ret = "(" + mInner.buildSelection() + ")";
        }
        return ret;
    }

    @Override
    public List<Object> buildArguments() {
        List<Object> ret = new ArrayList<Object>();
        if(mInner != null) {
            ret = mInner.buildArguments();
        }
        return ret;
    }
}

package com.garrobex.productivityedge.service;

/**
 * A generic decoupled interface for telling the
 * view about added and removed profiles.
 *
 */
public interface ProfileListener {

    /**
     * Tell the view that a {@link Profile} was added and should be considered.
     *
     * @param profileId of the added {@link Profile}
     */
    void profileAdded(Long profileId);

    /**
     * Tell the view that a {@link Profile} was removed and should not be considered.
     *
     * @param profileId of the removed {@link Profile}
     */
    void profileRemoved(Long profileId);
}

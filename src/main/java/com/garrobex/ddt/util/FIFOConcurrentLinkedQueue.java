package com.garrobex.ddt.util;

import android.support.annotation.IntRange;

import com.garrobex.ddt.uapi.Logger;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * FIFOConcurrentLinkedQueue is a special synch'd queue which auto-expires
 * items as new ones are added. The oldest items (at the head of the queue)
 * are removed first when the capacity would be exceeded.
 */
public class FIFOConcurrentLinkedQueue<E> extends LinkedBlockingQueue<E> {
    private static final String LOG_TAG = "apiDDT";
    private int mCapacity;

    /**
     * Capacities below 1 are raised to 1, so zero or a negative value still gives a one-item FIFO.
     * The superclass stays unbounded, and this class enforces the limit itself.
     */
    public FIFOConcurrentLinkedQueue(
            @IntRange(from = 1) int capacity) {
        mCapacity = (capacity > 0) ? capacity : 1;
    }

    @Override
    public boolean add(E e) {
        return offer(e);
    }

    /**
     * Overriding & modifying the {@link #offer(Object)} To ensure that the queue never exceeds
     * the given capacity, if it exceeds remove head-item/eldest one from the queue.
     *
     * @param e the element to add
     * @return true if the call was successful and the element was added else false
     */
    @Override
    public boolean offer(E e) {
        // first, make sure there is space for another element
        if (!(isEmpty())) {
            // Evicts heads until one slot is free. With capacity 3 and three items, one head is
            // removed, and the new item brings the count back to three.
            while (size() >= mCapacity) {
                Logger.d(LOG_TAG, "Removing head of fifo queue");
                remove(); // dequeue the head
            }
        }
        // finally, add the tail
        return super.offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        int addSize = c.size();

        // A batch larger than the capacity is refused and nothing is evicted.
        if (addSize > mCapacity) {
            Logger.i(LOG_TAG, "collection size exceeds capacity");
            return false;
        }

        if (!(isEmpty())) {
            // Evicts until the queue plus the batch fits the capacity. With capacity 4, three queued
            // and a batch of two, one head is removed, leaving four items after the add.
            while ((size() + addSize) > mCapacity) {
                Logger.d(LOG_TAG, "Removing head of fifo queue");
                remove(); // dequeue the head
            }
        }

        return super.addAll(c);
    }

    /**
     * @return the capacity of the FIFO
     */
    public int getCapacity() {
        return mCapacity;
    }
}

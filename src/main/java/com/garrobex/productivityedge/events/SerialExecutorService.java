package com.garrobex.productivityedge.events;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * This class is simple wrapper which can be used to wrap a serial
 * Executor as an ExecutorService.  Runnables submitted via execute()
 * are handed to the wrapped Executor until shutdown() is called.
 */
public class SerialExecutorService extends AbstractExecutorService {
    private final Executor mSerialExecutor;
    /**
     * Set only by shutdown() and never cleared.
     */
    private boolean mShutdown;

    public SerialExecutorService(final Executor baseExecutor) {
        this.mSerialExecutor = baseExecutor;
        this.mShutdown = false;
    }

    /**
     * This only stops new commands. Work already handed to the wrapped executor still runs.
     */
    @Override
    public void shutdown() {
        mShutdown = true;
    }

    /**
     * Termination tracking is not supported: this method and the two below always throw.
     */
    @Override
    @NonNull
    public List<Runnable> shutdownNow() {
        throw new UnsupportedOperationException("shutdownNow");
    }

    @Override
    public boolean isShutdown() {
        return mShutdown;
    }

    @Override
    public boolean isTerminated() {
        throw new UnsupportedOperationException("isTerminated");
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException("awaitTermination");
    }

    @Override
    public void execute(Runnable command) {
        // After shutdown, the command is dropped without any exception.
        if (!isShutdown()) {
            mSerialExecutor.execute(command);
        }
    }
}

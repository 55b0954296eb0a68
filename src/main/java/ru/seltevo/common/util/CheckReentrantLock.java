/*
 * A ReentrantLock whose lock() waits 15 seconds, then logs the stack of the thread holding it and
 * waits 45 more seconds before throwing, instead of blocking forever. unlock() logs an error when
 * the calling thread does not hold the lock, and tryLockEx throws with the owner's stack attached
 * rather than returning false.
 */
package ru.seltevo.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Использовать только для расследования мест не снятых блокировок.
 */
public class CheckReentrantLock extends ReentrantLock {

    private static final Logger logger = Logger.getLogger(CheckReentrantLock.class);
    private StackTraceElement[] trace;
    @Override
    public void lock() {
        try {
            if (!super.tryLock(15, TimeUnit.SECONDS)) {
                // May be null if the lock was freed just after the timed wait gave up.
                Thread ownerThread = getOwner();
                RuntimeException ex = null;
                if (trace != null) {
                    ex = new RuntimeException("Trace: " + ownerThread, ex);
                    ex.setStackTrace(trace);
                    RuntimeException example = new RuntimeException();
                    example.setStackTrace(trace);
                    logger.warn("Object is locked by", example);
                }
                if (ownerThread != null) {
                    ex = new RuntimeException("OwnerThread: " + ownerThread, ex);
                    // Shows where the owner is now, not where this thread waits.
                    ex.setStackTrace(ownerThread.getStackTrace());
                }
                logger.warn("Lock wait timeout (waiting next 15s)", new RuntimeException("Lock wait timeout for " + this, ex));
                if (!super.tryLock(45, TimeUnit.SECONDS))
                    throw new RuntimeException("Lock wait timeout for " + this, ex);
            }
        } catch (InterruptedException e) {
            // lock() cannot declare InterruptedException, so an interrupt in either wait is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unlock() {
        try {
            if (!super.isHeldByCurrentThread())
                logger.error("Excess unlock" , new RuntimeException());
        } finally {
            // In finally so the base unlock still runs, and throws IllegalMonitorStateException,
            // after the error is logged.
            super.unlock();
        }
    }

    public void tryLockEx(long timeout, TimeUnit unit) throws InterruptedException {
        if (!super.tryLock(timeout, unit)) {
            Thread ownerThread = getOwner();
            RuntimeException ex = null;
            if (ownerThread != null) {
                ex = new RuntimeException("OwnerThread: " + ownerThread, ex);
                ex.setStackTrace(ownerThread.getStackTrace());
            }
            throw new RuntimeException("Lock wait timeout for " + this, ex);
        }
    }

}

/*
 * Runs an update directly for non-bulk parameters and lets at most two bulk updates run at once. A
 * bulk call that arrives while two are in progress is skipped and returns the caller's fallback
 * value.
 */
package com.valtenia.ssms.utils;

import java.util.concurrent.Semaphore;

public abstract class BulkUpdateHelper<Param, Result> {

    private Semaphore mSemaphore = new Semaphore(2);

    public Result execute(Param param, Result valueOnDiscarded) {
        Result r = valueOnDiscarded;

        if (isABulkUpdate(param)) {
            // tryAcquire does not wait, so when both permits are taken, update is not called and
            // valueOnDiscarded is returned.
            boolean acquired = mSemaphore.tryAcquire();
            if (acquired) {
                try {
                    r = update(param);
                } finally {
                    mSemaphore.release();
                }
            }
        }
        else {
            r = update(param);
        }

        return r;
    }

    protected boolean isABulkUpdate(Param p) {
        return true;
    }

    protected abstract Result update(Param p);

    public static abstract class SimpleBulkUpdateHelper<Result> extends BulkUpdateHelper<Void, Result> {

        public Result execute(Result valueOnDiscarded) {
            return execute(null, valueOnDiscarded);
        }

        protected Result update(Void v) {
            return update();
        }

        protected abstract Result update();

    }

}

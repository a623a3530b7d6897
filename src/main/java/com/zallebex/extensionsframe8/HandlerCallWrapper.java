/*
 * Serves as the base for proxies that forward interface calls to a replaceable target. Each call
 * is posted through a Handler when one is given, or run inline when the handler is null.
 */
package com.zallebex.extensionsframe8;

import android.os.Handler;

public abstract class HandlerCallWrapper<TInterface> {

    protected TInterface mTarget;
    private final Handler mHandler;

    public HandlerCallWrapper(Handler handler, TInterface target) {
        mHandler = handler;
        mTarget = target;
    }

    public void setTarget(TInterface target) {
        mTarget = target;
    }

    protected void call(Runnable r) {

        if (mHandler == null) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

}

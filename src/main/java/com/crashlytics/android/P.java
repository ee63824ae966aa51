/*
 * Runnable holding a v, a date, a thread and a throwable; when run, it hands the last three to
 * v.access$6500 only while d.m.get() returns false.
 */
package com.crashlytics.android;

import java.util.Date;

final class P implements Runnable {
    private v d;
    private Date a;
    private Thread b;
    private Throwable c;

    P(v controller, Date date, Thread thread, Throwable throwable) {
        this.d = controller;
        this.a = date;
        this.b = thread;
        this.c = throwable;
    }

    @Override
    public final void run() {
        if (!this.d.m.get()) {
            v.access$6500(this.d, this.a, this.b, this.c);
        }
    }
}

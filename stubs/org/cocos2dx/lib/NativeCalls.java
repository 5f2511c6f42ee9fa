/*
 * Stand-in for the game's native side (its JS engine and native library are not part of this
 * repository): the record of what reached it. stubs/native/natives.c calls record for every native
 * method of the shell, Cocos2dxJavascriptJavaBridge.evalString for every script. Each call is a log
 * line and an entry tests can read: name, arguments as text (numbers and booleans printed, strings
 * as given) and the thread it ran on.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class NativeCalls {
    private static final String TAG = "NativeCalls";
    private static final List<Call> sCalls = new ArrayList<>();
    // A lock's condition counts real time even where the test clock is paused.
    private static final ReentrantLock sLock = new ReentrantLock();
    private static final Condition sAdded = sLock.newCondition();

    public static final class Call {
        public final String name;
        public final String[] args;
        public final String thread;

        Call(String name, String[] args) {
            this.name = name;
            this.args = args;
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString() {
            return name + Arrays.toString(args) + " on " + thread;
        }
    }

    public static void record(String name, String[] args) {
        Call call = new Call(name, args);
        Log.i(TAG, call.toString());
        sLock.lock();
        try {
            sCalls.add(call);
            sAdded.signalAll();
        } finally {
            sLock.unlock();
        }
    }

    public static List<Call> all() {
        sLock.lock();
        try {
            return new ArrayList<>(sCalls);
        } finally {
            sLock.unlock();
        }
    }

    public static void clear() {
        sLock.lock();
        try {
            sCalls.clear();
        } finally {
            sLock.unlock();
        }
    }

    /** The first recorded call of that name, waiting up to timeoutMs for it; null if none came. */
    public static Call await(String name, long timeoutMs) throws InterruptedException {
        long left = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        sLock.lock();
        try {
            while (true) {
                for (Call call : sCalls) {
                    if (call.name.equals(name)) {
                        return call;
                    }
                }
                if (left <= 0) {
                    return null;
                }
                left = sAdded.awaitNanos(left);
            }
        } finally {
            sLock.unlock();
        }
    }
}

/*
 * Makes object pools that never come back empty. Each FactoryPool wraps an androidx Pools.Pool,
 * asks a factory for a new object when the wrapped pool has none, and runs a resetter on every
 * object it takes back. threadSafe pools use a SynchronizedPool with a no-op resetter for objects
 * that carry a verifier. threadSafeList pools hand out ArrayLists and clear them on release. A
 * Poolable object has its verifier set to not recycled on acquire and recycled on release, so the
 * flag follows whether the object is out of the pool.
 */
package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * Shared no-op resetter for pools whose objects need no clearing on release.
     */
    private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object obj) {
        }
    };

    public interface Factory<T> {
        T create();
    }

    /**
     * Wraps a plain pool, adding a factory fallback on acquire and a reset step on release.
     */
    private static final class FactoryPool<T> implements Pools.Pool<T> {

        private final Factory<T> factory;

        private final Resetter<T> resetter;

        private final Pools.Pool<T> pool;

        FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T acquire = this.pool.acquire();
            // An empty pool yields null, so a new object is built from the factory instead.
            if (acquire == null) {
                acquire = this.factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + String.valueOf(acquire.getClass()));
                }
            }
            // Poolable objects get setRecycled(false) here and setRecycled(true) on release; keep both calls paired.
            if (acquire instanceof Poolable) {
                ((Poolable) acquire).getVerifier().setRecycled(false);
            }
            return acquire;
        }

        @Override
        public boolean release(T t) {
            if (t instanceof Poolable) {
                ((Poolable) t).getVerifier().setRecycled(true);
            }
            // Reset runs before the object re-enters the pool, so the next acquirer never sees old
            // state.
            this.resetter.reset(t);
            // Returns false when the wrapped pool is already full. The object has still been reset
            // and flagged as recycled, but the pool does not keep it.
            return this.pool.release(t);
        }
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(T t);
    }

    public static <T extends Poolable> Pools.Pool<T> threadSafe(int i, Factory<T> factory) {
        // The capacity i caps how many released objects are kept; once the kept ones run out,
        // acquire falls back to the factory.
        return build(new Pools.SynchronizedPool<T>(i), factory);
    }

    private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory) {
        // T is bounded by Poolable here, so objects from these pools always receive the verifier
        // calls in acquire and release.
        return build(pool, factory, emptyResetter());
    }

    private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    public static <T> Pools.Pool<List<T>> threadSafeList() {
        // Default capacity is 20 lists.
        return threadSafeList(20);
    }

    public static <T> Pools.Pool<List<T>> threadSafeList(int i) {
        return build(new Pools.SynchronizedPool<List<T>>(i), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> list) {
                // Clearing on release means every acquired list starts empty, whether it is new or
                // reused.
                list.clear();
            }
        });
    }

    private static <T> Resetter<T> emptyResetter() {
        // This unchecked cast holds because the shared resetter never reads its argument.
        return (Resetter<T>) EMPTY_RESETTER;
    }
}

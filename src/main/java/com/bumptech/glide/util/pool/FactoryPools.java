package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * Shared no-op resetter for pools whose objects need no clearing on release.
     */
    private static final g_2<Object> a = new g_2<Object>() {
        @Override
        public void a(Object obj) {
        }
    };

    public interface Factory<T> {
        T create();
    }

    /**
     * Wraps a plain pool, adding a factory fallback on acquire and a reset step on release.
     */
    private static final class FactoryPool<T> implements Pools.Pool<T> {

        private final Factory<T> a;

        private final g_2<T> b;

        private final Pools.Pool<T> c;

        FactoryPool(Pools.Pool<T> pool, Factory<T> factory, g_2<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T acquire() {
            T acquire = this.c.acquire();
            // An empty pool yields null, so a new object is built from the factory instead.
            if (acquire == null) {
                acquire = this.a.create();
                if (Log.isLoggable("FactoryPools", 2)) {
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
            this.b.a(t);
            return this.c.release(t);
        }
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface g_2<T> {
        void a(T t);
    }

    public static <T extends Poolable> Pools.Pool<T> threadSafe(int i, Factory<T> factory) {
        return build(new Pools.SynchronizedPool<T>(i), factory);
    }

    private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory) {
        return build(pool, factory, a());
    }

    private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory, g_2<T> resetter) {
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
        }, new g_2<List<T>>() {
            @Override
            public void a(List<T> list) {
                list.clear();
            }
        });
    }

    private static <T> g_2<T> a() {
        // This unchecked cast holds because the shared resetter never reads its argument.
        return (g_2<T>) a;
    }
}

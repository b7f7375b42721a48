package com.bumptech.glide.s.l;

import android.util.Log;

import androidx.core.util.Pools;

import com.bumptech.glide.util.pool.StateVerifier;
import com.bumptech.glide.util.pool.StateVerifierAccess;

import java.util.ArrayList;
import java.util.List;

public final class a {
    /**
     * Shared no-op resetter for pools whose objects need no clearing on release.
     */
    private static final g_2<Object> a = new g_2<Object>() {
        @Override
        public void a(Object obj) {
        }
    };

    public interface d_2<T> {
        T create();
    }

    /**
     * Wraps a plain pool, adding a factory fallback on acquire and a reset step on release.
     */
    private static final class e_2<T> implements Pools.Pool<T> {

        private final d_2<T> a;

        private final g_2<T> b;

        private final Pools.Pool<T> c;

        e_2(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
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
            // f_2 objects get setRecycled(false) here and setRecycled(true) on release; keep both calls paired.
            if (acquire instanceof f_2) {
                StateVerifierAccess.setRecycled(((f_2) acquire).g(), false);
            }
            return acquire;
        }

        @Override
        public boolean release(T t) {
            if (t instanceof f_2) {
                StateVerifierAccess.setRecycled(((f_2) t).g(), true);
            }
            // Reset runs before the object re-enters the pool, so the next acquirer never sees old
            // state.
            this.b.a(t);
            return this.c.release(t);
        }
    }

    public interface f_2 {
        StateVerifier g();
    }

    public interface g_2<T> {
        void a(T t);
    }

    public static <T extends f_2> Pools.Pool<T> a(int i, d_2<T> factory) {
        return a(new Pools.SynchronizedPool<T>(i), factory);
    }

    private static <T extends f_2> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory) {
        return a(pool, factory, a());
    }

    private static <T> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    public static <T> Pools.Pool<List<T>> b() {
        // Default capacity is 20 lists.
        return a(20);
    }

    public static <T> Pools.Pool<List<T>> a(int i) {
        return a(new Pools.SynchronizedPool<List<T>>(i), new d_2<List<T>>() {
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

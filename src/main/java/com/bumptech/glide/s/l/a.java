package com.bumptech.glide.s.l;

import android.util.Log;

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
    private static final class e_2<T> implements d.h.l.e_2<T> {

        private final d_2<T> a;

        private final g_2<T> b;

        private final d.h.l.e_2<T> c;

        e_2(d.h.l.e_2<T> pool, d_2<T> factory, g_2<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T a() {
            T acquire = this.c.a();
            // An empty pool yields null, so a new object is built from the factory instead.
            if (acquire == null) {
                acquire = this.a.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + String.valueOf(acquire.getClass()));
                }
            }
            // f_2 objects get a(false) here and a(true) on release; keep both calls paired.
            if (acquire instanceof f_2) {
                ((f_2) acquire).g().a(false);
            }
            return acquire;
        }

        @Override
        public boolean a(T t) {
            if (t instanceof f_2) {
                ((f_2) t).g().a(true);
            }
            // Reset runs before the object re-enters the pool, so the next acquirer never sees old
            // state.
            this.b.a(t);
            return this.c.a(t);
        }
    }

    public interface f_2 {
        c_2 g();
    }

    public interface g_2<T> {
        void a(T t);
    }

    public static <T extends f_2> d.h.l.e_2<T> a(int i, d_2<T> factory) {
        return a(new d.h.l.g_2(i), factory);
    }

    private static <T extends f_2> d.h.l.e_2<T> a(d.h.l.e_2<T> pool, d_2<T> factory) {
        return a(pool, factory, a());
    }

    private static <T> d.h.l.e_2<T> a(d.h.l.e_2<T> pool, d_2<T> factory, g_2<T> resetter) {
        return new e_2<>(pool, factory, resetter);
    }

    public static <T> d.h.l.e_2<List<T>> b() {
        // Default capacity is 20 lists.
        return a(20);
    }

    public static <T> d.h.l.e_2<List<T>> a(int i) {
        return a(new d.h.l.g_2(i), new d_2<List<T>>() {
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

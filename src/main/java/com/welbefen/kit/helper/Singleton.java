package com.welbefen.kit.helper;

/**
 * A lazily made single instance: create() runs once, on the first get().
 */
public abstract class Singleton<T> {

    private T instance;

    protected abstract T create();

    /**
     * Synchronized, so concurrent first calls make only one instance.
     */
    public final synchronized T get() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }
}

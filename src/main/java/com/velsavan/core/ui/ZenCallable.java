package com.velsavan.core.ui;

/**
 * Action hook of list rows and properties, e.g. (clicked view, host activity) or (view, checked).
 */
public interface ZenCallable<A, B> {
    Object call(A a, B b) throws Exception;
}

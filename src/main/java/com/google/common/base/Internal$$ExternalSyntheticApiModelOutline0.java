/*
 * Thin static forwarders, each passing its arguments straight to one call on a stream, optional
 * factory, predicate, text input layout or search bar and returning that call's result, with no
 * state shared between them and no required call order.
 */
package com.google.common.base;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.search.SearchBar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static void m(BaseStream baseStream) {
        baseStream.close();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * Wraps the value in a present OptionalDouble; the int and long overloads below do the same,
     * chosen by the argument's static type.
     */
    public static OptionalDouble m(double d) {
        return OptionalDouble.of(d);
    }

    public static OptionalInt m(int i) {
        return OptionalInt.of(i);
    }

    public static OptionalLong m(long j) {
        return OptionalLong.of(j);
    }

    public static boolean m(java.util.function.Predicate predicate, Object obj) {
        return predicate.test(obj);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    /**
     * Has the same parameter list as the m above, so it needs the separate name m$1; it forwards
     * to the virtual-structure call instead.
     */
    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }

    public static void m(SearchBar searchBar, Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    public static void m(TextInputLayout textInputLayout, int i) {
        textInputLayout.setImportantForAutofill(i);
    }
}

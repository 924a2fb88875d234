// Stand-in for the vendor's com.norletor.commonframework.hardware.Legacy: the value a Hardware lookup gives when
// the hardware description has no entry for the key.
package com.norletor.commonframework.hardware;

public class Legacy<T> {
    final T value;

    private Legacy(T value) {
        this.value = value;
    }

    public static <T> Legacy<T> fallback(T value) {
        return new Legacy<>(value);
    }
}

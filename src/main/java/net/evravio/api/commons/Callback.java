/*
 * Single-method callback that receives a result of type T once computed.
 */
package net.evravio.api.commons;

public interface Callback<T> {

    void call(T result);
}

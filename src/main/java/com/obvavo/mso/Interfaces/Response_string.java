/*
 * Generic callback that delivers one response of type T to its receiver.
 */
package com.obvavo.mso.Interfaces;

public interface Response_string<T> {

    void OnRead_response(T response);
}

/*
 * Stand-in for Telegram's RequestDelegate: the answer to a request, with its response or error.
 */
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}

/*
 * Client callback for the API connection: the connected method receives an EM940Manager and the
 * disconnected method receives nothing.
 */
package com.welvavex.empower.em940;

public interface EM940ApiStatusCallback {
    void onEM940ApiConnected(EM940Manager em940Manager);
    void onEM940ApiDisconnected();
}

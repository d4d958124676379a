/*
 * Client callbacks for serial events; each receives a byte count or a status int.
 */
package com.welvavex.empower.em940;

public interface EM940EventListener {
    void onBytesAvailable(int numBytes);
    void onModemStatusChanged(int modemStatus);
    void onLineStatusChanged(int lineStatus);
}

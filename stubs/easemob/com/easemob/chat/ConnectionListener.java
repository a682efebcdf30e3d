// Stand-in for the chat SDK (com.easemob): listener of the chat connection state, called on the
// main thread. onDisConnected gets "conflict" when the account was logged in on another device.
package com.easemob.chat;

public interface ConnectionListener {
    void onConnecting(String progress);

    void onConnected();

    void onDisConnected(String errorString);

    void onReConnected();

    void onReConnecting();
}

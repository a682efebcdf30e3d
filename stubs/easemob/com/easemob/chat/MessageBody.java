// Stand-in for the chat SDK (com.easemob): the common type of message bodies.
package com.easemob.chat;

public abstract class MessageBody {
}

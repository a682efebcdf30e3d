// Stand-in for the chat SDK (com.easemob): body of an image message (the image file's name).
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {
    private final String fileName;

    public ImageMessageBody(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}

// Stand-in for Nearby Messages' Message: bytes published to or found from nearby devices.
package com.google.android.gms.nearby.messages;

import java.util.Arrays;

public final class Message {
    private final byte[] content;
    private final String namespace;
    private final String type;

    /**
     * This stub has only the content constructor, so namespace and type stay empty; the library
     * also offers one that takes a type.
     */
    public Message(byte[] content) {
        this.content = content;
        this.namespace = "";
        this.type = "";
    }

    public byte[] getContent() {
        return content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        return Arrays.equals(content, other.content) && namespace.equals(other.namespace) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(content) * 31 + namespace.hashCode() * 7 + type.hashCode();
    }

    @Override
    public String toString() {
        return "Message{namespace='" + namespace + "', type='" + type + "', content=" + content.length + " bytes}";
    }
}

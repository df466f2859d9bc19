package com.elravo.cloudraiders;

import com.google.android.gms.nearby.messages.Message;
import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * Wraps a text body so it travels as Gson JSON inside a Nearby Messages payload.
 */
class NearbyMessage
{
    private static final Gson gson = new Gson();

    private final String mMessage;

    /**
     * Converts this {@code NearbyMessage} into an instance of a nearby {@link Message} to be used
     * with the Google Play Services Nearby Messages API.
     */
    public static Message newNearbyMessage(String message) {
        NearbyMessage nm = new NearbyMessage(message);
        // The payload is the UTF-8 JSON of this wrapper, not the raw text, so receivers must
        // decode it with fromNearbyMessage.
        return new Message(gson.toJson(nm).getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Converts {@code message} into an instance of {@code NearbyMessage}.
     */
    public static NearbyMessage fromNearbyMessage(Message message) {
        // Surrounding whitespace is trimmed before the JSON is parsed.
        String json = new String(message.getContent()).trim();
        return gson.fromJson(new String(json.getBytes(
                Charset.forName("UTF-8"))), NearbyMessage.class);
    }

    private NearbyMessage(String body) {
        mMessage = body;
    }

    protected String getMessageBody()
    {
        return mMessage;
    }
}

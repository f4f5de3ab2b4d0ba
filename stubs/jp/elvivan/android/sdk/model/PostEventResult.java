/*
 * Stand-in for the messenger SDK's answer to a posted event (the SDK is bundled with the app and
 * served by no registry): the id and time the API host gave the posted message.
 */
package jp.elvivan.android.sdk.model;

public final class PostEventResult {
    public final String messageId;
    public final long timestamp;

    public PostEventResult(String messageId, long timestamp) {
        this.messageId = messageId;
        this.timestamp = timestamp;
    }
}

/*
 * Stand-in for the messenger SDK's one-time password model (the SDK is bundled with the app and
 * served by no registry): the id and password the API host issues at the start of a login.
 */
package jp.elvivan.android.sdk.model;

public final class Otp {
    public final String id;
    public final String password;

    public Otp(String id, String password) {
        this.id = id;
        this.password = password;
    }
}

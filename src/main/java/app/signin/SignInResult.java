/*
 * Mutable holder for a signed-in user's display name and email; only the name has a setter, so
 * email is never assigned within this class.
 */
package app.signin;

public final class SignInResult {

    private String displayName;
    private String email;

    public final String getDisplayName() {
        return displayName;
    }

    public final String getEmail() {
        return email;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}

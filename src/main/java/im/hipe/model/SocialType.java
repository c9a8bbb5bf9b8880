package im.hipe.model;

import org.jetbrains.annotations.Nullable;

/**
 * Targets for sharing and inviting, each with the package of the app that handles it.
 */
public enum SocialType {
    FACEBOOK("com.facebook.katana"),
    TWITTER("com.twitter.android"),
    VK("com.vkontakte.android"),
    INSTAGRAM("com.instagram.android"),
    WHATS_APP("com.whatsapp"),
    /**
     * Any app, chosen by the system.
     */
    OTHER(null),
    /**
     * Copy to the clipboard.
     */
    COPY(null);

    private final String mPackageName;

    SocialType(String packageName) {
        mPackageName = packageName;
    }

    /**
     * Package of the target app; null for OTHER and COPY.
     */
    @Nullable
    public String getPackageName() {
        return mPackageName;
    }
}

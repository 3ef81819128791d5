package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player class, which the game's engine provides on a device.
 * PrivacySensitiveApiGuard reads its consent flag by reflection; here the game (the example or a
 * test) sets it. False until then.
 */
public class UnityPlayer {
    private static volatile boolean privacyConsentAccepted = false;

    public static boolean isPrivacyConsentAccepted() {
        return privacyConsentAccepted;
    }

    public static void setPrivacyConsentAccepted(boolean accepted) {
        privacyConsentAccepted = accepted;
    }
}

/*
 * Robolectric shadow classes that replace its own shadows of TabHost, TabSpec, ActivityGroup and
 * TabActivity with empty ones, so the framework's real methods run for them; Sandbox makes the
 * SDK-sandbox activity check always answer false.
 */
package com.rensatra.tick;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's own TabHost and TabActivity code run, in place of Robolectric's stand-ins for them. */
public class RealTabs {
    /**
     * An empty body implements no methods, so every call goes to the real framework code.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * isInAndroidSdk = false because this class is not in the public SDK that Robolectric builds
     * its shadows from.
     */
    @Implements(value = android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class Sandbox {
        @org.robolectric.annotation.Implementation
        protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
            // Always false, so every intent is treated as an ordinary activity launch.
            return false;
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }
}

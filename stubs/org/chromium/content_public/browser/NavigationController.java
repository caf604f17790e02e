// Stand-in for the content shell's navigation controller of one web contents.
package org.chromium.content_public.browser;

public interface NavigationController {
    void reload(boolean check_for_repost);
}

// Stand-in for the content shell's web contents of one shell.
package org.chromium.content_public.browser;

public interface WebContents {
    NavigationController getNavigationController();
}

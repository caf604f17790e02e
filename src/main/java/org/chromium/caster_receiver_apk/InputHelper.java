/*
 * Adds a KeyboardDispatcher built on the main activity once the browser is ready;
 * onBrowserStarting does nothing here.
 */
package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;

public class InputHelper extends TvMainActivity.ModulesHelper {
  private static final String TAG = "InputHelper";

  public InputHelper(TvMainActivity main_activity) {
    super(main_activity);
  }

  @Override
  public void onBrowserStarting() {
  }

  @Override
  public void onBrowserReady() {
    KeyboardDispatcher keyboard_dispatcher = new KeyboardDispatcher(tv_main_activity_);
    putModule(keyboard_dispatcher);
  }
}

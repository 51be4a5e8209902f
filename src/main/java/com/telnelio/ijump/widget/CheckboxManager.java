/*
 * Makes any view act as a checkbox by using its selected state as the checked state. Clicks toggle
 * that state and pass the new state to an optional callback.
 */
package com.telnelio.ijump.widget;

import android.view.View;

public class CheckboxManager {
  private static final boolean CHECKED = true;
  private static final boolean UNCHECKED = false;

  private View mView;
  private Callback mCallback;

  /**
   * The methods are empty by default, so subclasses override only onCheck.
   */
  public static class Callback {
    public void onCheck(boolean state) {
    }
  }

  public CheckboxManager(View view, boolean initialStatus) {
    init(view, initialStatus, null);
  }

  public CheckboxManager(View view, boolean initialStatus, Callback callback) {
    init(view, initialStatus, callback);
  }

  private void init(View view, boolean initialStatus, Callback callback) {
    mView = view;
    mCallback = callback;
    mView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        boolean status = CheckboxManager.this.check();
        if (mCallback != null) {
          mCallback.onCheck(status);
        }
      }
    });
    // check toggles rather than sets, so passing true ends selected only if the view starts
    // unselected. The callback is not called for this initial state.
    if (initialStatus == CHECKED) check();
  }

  // Toggles the selected state and returns the new one
  public boolean check() {
    final boolean checked = !mView.isSelected() ? CHECKED : UNCHECKED;
    mView.setSelected(checked);
    return checked;
  }

  public boolean isChecked() {
    return mView.isSelected();
  }
}

package app.update;

import android.view.View;
import android.view.WindowInsets;

import cn.lormetix.duty.MainActivity;

/**
 * Delegates every insets pass to MainActivity.applySystemBarInsets and returns its result.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
    return MainActivity.applySystemBarInsets(view, windowInsets);
  }
}

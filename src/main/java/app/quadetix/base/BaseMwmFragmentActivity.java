/*
 * Fixes the order of creation for the app's activities: the platform onCreate runs, then the
 * subclass's layout is set, then onSafeCreate runs, so a subclass can already look up its views
 * there. onCreate is final so that no subclass can change this order.
 */
package app.quadetix.base;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseMwmFragmentActivity extends AppCompatActivity
{
  @Override
  protected final void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(getContentLayoutResId());
    onSafeCreate(savedInstanceState);
  }

  @LayoutRes
  protected abstract int getContentLayoutResId();

  protected void onSafeCreate(@Nullable Bundle savedInstanceState) {}
}

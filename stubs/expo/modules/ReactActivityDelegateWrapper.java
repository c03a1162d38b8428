/* Stand-in for Expo's ReactActivityDelegateWrapper (see expo/modules/Expo.kt): hands on to the
 * wrapped delegate. */
package expo.modules;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

/**
 * Forwards onCreate to the wrapped delegate only; Expo's wrapper also runs its packages' lifecycle
 * listeners.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final boolean newArchitectureEnabled;
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.newArchitectureEnabled = isNewArchitectureEnabled;
    this.delegate = delegate;
  }

  public boolean isNewArchitectureEnabled() {
    return newArchitectureEnabled;
  }

  public ReactActivityDelegate getDelegate() {
    return delegate;
  }

  @Override
  public String getStartedComponent() {
    return delegate.getStartedComponent();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    delegate.onCreate(savedInstanceState);
  }
}

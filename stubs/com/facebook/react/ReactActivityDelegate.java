/* Stand-in for React Native's ReactActivityDelegate (see com/facebook/react/ReactNative.kt). */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private String startedComponent;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  /** The component the activity started: the JavaScript app registered under that name. */
  public String getStartedComponent() {
    return startedComponent;
  }

  public void onCreate(Bundle savedInstanceState) {
    startedComponent = getMainComponentName();
  }
}

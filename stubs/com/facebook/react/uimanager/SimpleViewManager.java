/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}

// Stand-in for Android-PickerView 3.2.7 (not served by Maven Central): only the members this app calls, written from its callers.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Called by OptionsPickerView.Builder.build() with the view the custom layout was inflated into, to wire its buttons. */
public interface CustomListener {
    void customLayout(View v);
}

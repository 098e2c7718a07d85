/*
 * Callback interface with one method that receives the clicked View.
 */
package com.dordera.yunniunet.store.base;

import android.view.View;

public interface ViewClickListener {
    void onViewClick(View v);
}

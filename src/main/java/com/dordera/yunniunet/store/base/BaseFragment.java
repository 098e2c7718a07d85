/*
 * Fragment base that listens for clicks and offers empty initViews and initData hooks for
 * subclasses.
 */
package com.dordera.yunniunet.store.base;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment implements View.OnClickListener{

    public void initViews() {
    }

    public void initData() {
    }
}

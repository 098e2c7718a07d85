/*
 * Registers the activity with the default EventBus after creation and unregisters it before
 * destruction.
 */
package com.dordera.yunniunet.store.base;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * A screen that receives EventBus events through its @Subscribe methods while it exists. A
 * subclass with no @Subscribe method is simply not registered.
 */
public class EventBusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // EventBus throws EventBusException when the class and its superclasses have no
            // @Subscribe method, and that case is swallowed.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // no subscriber methods
        }
    }

    @Override
    protected void onDestroy() {
        // Checked because registration may have failed in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}

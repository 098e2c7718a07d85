/*
 * Abstract Application base that adds nothing of its own; StoreApplication extends it.
 */
package com.dordera.yunniunet.store.base;

import android.app.Application;

public abstract class BaseApplication extends Application {
}

/*
 * Wraps PopupWindow so subclasses build their content in a fixed order. The constructor stores the
 * content view, its context and the items, and passes any extra args to initArgs. It then sets the
 * window to dismiss on outside touches and calls initViews, initListeners and initData in that
 * order. These hooks run inside the superclass constructor, so fields a subclass assigns in its
 * own constructor are not yet set when they run; only the protected fields here are.
 */
package com.dordera.yunniunet.store.shopregister;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * 包含通用功能的PopupWindow封装。
 */
public abstract class BasePopupWindow<T> extends PopupWindow {
	protected View contentView;
	protected Context context;
	protected List<T> items;

	/**
	 * 
	 * @param contentView 布局
	 * @param width 宽度
	 * @param height 高度
	 * @param focusable 获得焦点
	 * @param items 数据
	 */
	public BasePopupWindow(View contentView, int width, int height, boolean focusable, List<T> items) {
		// Passes an empty args array, so initArgs is not called through this constructor.
		this(contentView, width, height, focusable, items, new Object[0]);
	}
	
	/**
	 * 构造函数，加入了额外自定义参数，可继承自定义扩展。
	 * @param items 数据
	 * @param args 自定义参数
	 */
	public BasePopupWindow(View contentView, int width, int height, boolean focusable, List<T> items,Object...args) {
		super(contentView, width, height, focusable);
		this.contentView = contentView;
		
		this.context = contentView.getContext();
		
		// A null list leaves items null, and subclass hooks that read items must allow for that.
		if( items != null){
			this.items = items;
		}
		
		if( args!= null && args.length > 0 ){
			initArgs(args);
		}

		//以下设置用于接收外部点击事件
		setBackgroundDrawable(new BitmapDrawable());
		setTouchable(true);
		setOutsideTouchable(true);
		setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_OUTSIDE is consumed; returning false for every other touch lets it
				// reach the content view as usual.
				boolean result = false;
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					result = true;
				}
				return result;
			}
		});

		//调用对象自身方法，初始化view、listener、data
		initViews();
		initListeners();
		initData();
	}

	/**
	 * 重定位contentView获取自身view的方法
	 * @param resId
	 * @return
	 */
	public View findView(int resId) {
		return this.contentView.findViewById(resId);
	}

	protected abstract void initArgs(Object...args);
	
	/**
	 * 初始化wiews
	 */
	public abstract void initViews();

	/**
	 * 初始化监听器
	 */
	public abstract  void initListeners();

	/**
	 * 初始化数据
	 */
	public abstract  void initData();
}

/*
 * Shows the image file names of one folder in a grid. Each image is loaded from dirPath plus "/"
 * plus the name, and a tap on it reports that full path together with the tapped view.
 */
package com.dordera.yunniunet.store.shopregister;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dordera.yunniunet.store.R;

import java.util.List;

/**
 * 图片列表适配器
 */
public class PhotoGridAdapter extends BaseListAdapter<String> {
	private String dirPath;
	private PhotoClickListener listener;

	public PhotoGridAdapter(Context context, List<String> photoNames, int layoutId, String dirPath) {
		super(context, photoNames, layoutId);
		this.dirPath = dirPath;
	}

	@Override
	public void bindView(ViewHolder holder, final String photoName) {
		holder.loadImage(R.id.id_item_image, dirPath + "/" + photoName);
		final ImageView imageView = holder.getView(R.id.id_item_image);
		// A fresh listener is attached on every bind, so a recycled cell reports the photo it
		// currently shows. The listener field is read at click time, so a listener set after
		// binding is still used.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPhotoClick(dirPath + "/" + photoName, imageView);
				}
			}
		});
	}
	public void setOnPhotoClickListener(PhotoClickListener listener) {
		this.listener = listener;
	}

	public interface PhotoClickListener {
		void onPhotoClick(String path, ImageView view);
	}

}

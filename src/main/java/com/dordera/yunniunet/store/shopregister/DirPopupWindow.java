/*
 * Shows the photo folders as a list in a popup, with a tick on the selected folder, plus its name,
 * cover image and photo count on each row. A tap clears the selected flag on every folder, sets it
 * on the tapped one and passes that folder to the registered listener. The list given here is the
 * same object the adapter shows, so flags set on a click appear in the rows when they are next
 * drawn.
 */
package com.dordera.yunniunet.store.shopregister;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dordera.yunniunet.store.R;

import java.util.List;

/**
 * 文件夹列表功能组件实现
 */
public class DirPopupWindow extends BasePopupWindow<PhotoDir> {
	private ListView dirListView;
	private BaseListAdapter dirAdapter;
	private DirSelectListener listener;
	private List<PhotoDir> dirs;
	
	public DirPopupWindow(int width, int height, List<PhotoDir> dirs, View contentView) {
		super(contentView, width, height, true, dirs);
		this.dirs = dirs;
	}

	/**
	 * 初始化listview
	 */
	@Override
	public void initViews() {
		dirListView = (ListView) findView(R.id.id_list_dir);
		// Built from the base class's items field, because this runs from the superclass
		// constructor before dirs is assigned.
		dirAdapter = new BaseListAdapter<PhotoDir>(context, items, R.layout.list_dir_item) {
			@Override
			public void bindView(ViewHolder holder, PhotoDir obj) {
				ImageView dirSelectView = holder.getView(R.id.id_dir_item_select);
				if (obj.isSelected()) {
					dirSelectView.setVisibility(View.VISIBLE);
				}else
					dirSelectView.setVisibility(View.GONE);
				
				holder.setText(R.id.id_dir_item_name, obj.getName());
				holder.loadImage(R.id.id_dir_item_image, obj.getCoverPath());
				holder.setText(R.id.id_dir_item_count, obj.getPhotoCount()+"张");
				
			}
		};
		dirListView.setAdapter(dirAdapter);
	}
	/**
	 * 设置点击某个文件夹回调
	 * @param listener
	 */
	public void setOnDirSelectListener(DirSelectListener listener){
		this.listener = listener;
	}
	
	public interface DirSelectListener{
		/**
		 * 点击某个文件夹后回调
		 * @param dir 被点击的文件夹信息
		 */
		void onDirSelected(PhotoDir dir);
	}
	/**
	 * 初始化监听器，item点击后调用{@link DirSelectListener#onDirSelected(PhotoDir)}方法
	 */
	@Override
	public void initListeners() {
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing every flag first keeps at most one folder marked. By the time of a
				// click, dirs has been set.
				for (PhotoDir photoDir : dirs) {
					photoDir.setSelected(false);
				}
				dirs.get(position).setSelected(true);
				if(listener != null){
					listener.onDirSelected(items.get(position));
				}
			}
		});
	}
	
	@Override
	public void initData() {
		
	}

	@Override
	protected void initArgs(Object... args) {}
	
}

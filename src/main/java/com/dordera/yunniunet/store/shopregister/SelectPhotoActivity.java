/*
 * Lets the user pick a photo from device storage or take a new one, and returns its file path to
 * the caller. On create it queries the media store on a background thread for JPEG and PNG images
 * and groups them by parent folder into PhotoDir entries. It then posts to the handler, which
 * dismisses the progress dialog and shows the folder with the most images in the grid. Choosing a
 * folder in the popup replaces the grid's contents. Tapping a photo opens a full-screen preview
 * whose confirm button writes the decoded bitmap to a temp JPEG and finishes with result code 5;
 * with no preview open, the same button launches the camera.
 */
package com.dordera.yunniunet.store.shopregister;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.shopregister.entity.PhotoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPhotoActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DirPopupWindow.DirSelectListener, PhotoGridAdapter.PhotoClickListener {
	/**
	 * Set in initViews and read by the loading thread, so initViews has to run before initData.
	 */
	private Context context;
	private ProgressDialog progressDialog;
	private File tempPhotoFile;

	/**
	 * Summed by the loader over all folders, and shown as the grand total until a folder is
	 * picked.
	 */
	private int totalPhotoCount = 0;
	private int screenHeight;
	/**
	 * Largest per-folder count seen so far; currentDir holds the folder that has it, and that
	 * folder is shown first. It starts at 0, so any folder with images beats it.
	 */
	private int maxPhotoCount;
	private File currentDir;

	/**
	 * Created by showPreview on first use and reused after that. Whether it is showing decides
	 * what the back button, the back key and the camera/confirm button do.
	 */
	private PopupWindow previewPopup;
	private List<PhotoDir> photoDirs = new ArrayList<PhotoDir>();

	/**
	 * Folder paths that already have a PhotoDir entry, used to skip later images from the same
	 * folder while loading.
	 */
	private List<String> dirPaths = new ArrayList<String>();
	private List<String> dirPhotoNames;
	
	private TextView totalCountView;

	private GridView photoGrid;
	/**
	 * One formatted modified date per grid cell, in the same order as dirPhotoNames, so the first
	 * visible position indexes straight into it.
	 */
	private List<String> photoDates = new ArrayList<String>();
	private ArrayList<PhotoEntity> photoList;
	private TextView chooseDirView;
	private TextView dateView;
	private TextView cameraButton;
	private TextView titleView;

	/**
	 * Updated on every scroll callback so the date label can read it when the scroll state
	 * changes.
	 */
	private int firstVisibleItem;

	private RelativeLayout bottomLayout;

	private DirPopupWindow dirPopupWindow;
	private PhotoGridAdapter photoAdapter;
	/**
	 * The bitmap shown in the preview; the confirm button compresses this instead of reading the
	 * file again.
	 */
	private Bitmap previewBitmap;

	/**
	 * Created during activity construction, so it handles messages on the main thread, where the
	 * dialog and grid may be touched. The message's what value is not read.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			showDirPhotos();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photo);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenHeight = outMetrics.heightPixels;

		// The popup is created first so it already wraps photoDirs when the loader fills that same
		// list.
		initDirPopup();

		initViews();

		initData();
	}

	private void initDirPopup() {
		// Full width, and 70% of the screen height, e.g. a 1920-pixel screen gives 1344.
		dirPopupWindow = new DirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.7), photoDirs, LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_dir, null));
		dirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores the full opacity that the bottom bar click reduced to 0.3.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		dirPopupWindow.setOnDirSelectListener(this);
	}

	public void initViews() {
		findViewById(R.id.back_button).setOnClickListener(this);
		chooseDirView = (TextView) findViewById(R.id.id_choose_dir);

		titleView = (TextView) findViewById(R.id.title_textview);
		titleView.setText("图片");
		totalCountView = (TextView) findViewById(R.id.id_total_count);
		bottomLayout = (RelativeLayout) findViewById(R.id.id_bottom_ly);
		bottomLayout.setOnClickListener(this);
		dirPhotosMap = new HashMap<>();
		context=this;
		cameraButton = (TextView) findViewById(R.id.add_bank);
		cameraButton.setVisibility(View.VISIBLE);
		cameraButton.setText("照相机");
		cameraButton.setOnClickListener(this);

		dateView = (TextView) findViewById(R.id.tv_spa_time);
		dateView.setVisibility(View.INVISIBLE);
		photoList = new ArrayList<PhotoEntity>();
		photoGrid = (GridView) findViewById(R.id.gv_1111);
		photoGrid.setOnScrollListener(this);
		photoGrid.setOnItemClickListener(this);
	}

	public void initData() {
		loadPhotoDirs();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button :
				// With a preview open, back only closes it and keeps this screen; otherwise the
				// activity finishes.
				if (previewPopup != null && previewPopup.isShowing()) {
					previewPopup.dismiss();
					break;
				}
				finish();
				break;
			case R.id.id_bottom_ly :

				dirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
				dirPopupWindow.showAsDropDown(bottomLayout, 0, 0);

				// 设置背景颜色变暗
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Dims the activity window while the folder popup is open; the dismiss listener
				// set in initDirPopup undoes it.
				lp.alpha = .3f;
				getWindow().setAttributes(lp);
				break;
	
			case R.id.add_bank :
				File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/yunniustorephoto");
				if (!tempDir.exists()) {
					tempDir.mkdir();
				}
				// One temp file serves both branches: a previewed photo is saved into it, or the
				// camera is asked to write into it, so each use overwrites the last.
				tempPhotoFile = new File(tempDir, "/temp.jpg");
				if (previewPopup != null && previewPopup.isShowing()) {
					try {
						FileOutputStream fos = new FileOutputStream(tempPhotoFile);
						// Compression is tried only when there is a bitmap. A null bitmap or a
						// failed compression throws IOException after the stream is closed, so the
						// toast appears and the activity stays open.
						boolean saved = previewBitmap != null
								&& previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
						if (!saved) {
							throw new IOException("no JPEG written");
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
						break;
					}
					Intent dataIntent = new Intent();
					dataIntent.putExtra("data", tempPhotoFile.getPath());
					dataIntent.putExtra("photo",  1);
					// Result code 5 carries the path under "data" and sets "photo" to 1; the
					// camera path in onActivityResult uses the same code without "photo".
					setResult(5, dataIntent);
					previewPopup.dismiss();
					finish();
					break;
				} else{
					// Request code 2 is the one onActivityResult checks.
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(tempPhotoFile));
					startActivityForResult(intent, 2);
					break;				
				}	
			default :
				break;

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The date label shows only while the user drags or flings, with the date of the first
		// visible cell, and is hidden once scrolling stops.
		if (SCROLL_STATE_TOUCH_SCROLL == scrollState || SCROLL_STATE_FLING == scrollState) {
			dateView.setVisibility(View.VISIBLE);
			// The bounds check covers photoDates being shorter than the grid or empty, as before a
			// folder is shown.
			if (firstVisibleItem < photoDates.size() && !TextUtils.isEmpty(photoDates.get(firstVisibleItem))) {
				dateView.setText(photoDates.get(firstVisibleItem));
			}
		} else {
			dateView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	private String formatDate(long date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
		return simpleDateFormat.format(new Date(date));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

	private void loadPhotoDirs() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// Shown before the thread starts and dismissed by the handler. When storage is not
		// mounted, the method returns early and no dialog appears.
		progressDialog = ProgressDialog.show(this, null, "正在加载...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				String firstPhotoPath = null;
				Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver contentResolver = context.getContentResolver();
				// Matches rows whose MIME type is image/jpeg or image/png, ordered by modification
				// time.
				String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?";
				String orderByClause = MediaStore.Images.Media.DATE_MODIFIED;
				Cursor cursor = contentResolver.query(externalContentUri, null, selection, new String[]{"image/jpeg", "image/png"},
						orderByClause);
				Log.e("TAG", cursor.getCount() + "");
				while (cursor.moveToNext()) {
					String photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
					if (firstPhotoPath == null) {
						firstPhotoPath = photoPath;
					}
					File photoFile = new File(photoPath);
					File parentFile = photoFile.getParentFile();
					if (parentFile == null) {
						continue;
					}

					String dirPath = parentFile.getAbsolutePath();
					// Only the first image returned for a folder creates its entry and becomes its
					// cover; later images from that folder are skipped.
					if (dirPaths.contains(dirPath)) {
						continue;
					} else
						dirPaths.add(dirPath);
					Log.d("dirPath", dirPath);

					PhotoDir photoDir = new PhotoDir();
					photoDir.setPath(dirPath);
					photoDir.setCoverPath(photoPath);
					if (photoDir == null) {
						continue;
					}
					// Counts folder entries ending in .jpg, .png or .jpeg in all lower or all
					// upper case, so the count comes from the folder listing, not from the media
					// store rows.
					String[] list = parentFile.list(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							if (filename.endsWith(".jpg") || filename.endsWith(".JPG") || filename.endsWith(".png") || filename.endsWith(".PNG")
									|| filename.endsWith(".jpeg") || filename.endsWith(".JPEG")) {
								return true;
							}

							return false;
						}
					});
					// list returns null for a folder that cannot be read; that counts as zero and
					// the folder gets no entry.
					int picSize = list != null ? list.length : 0;
					totalPhotoCount = totalPhotoCount + picSize;

					if (picSize == 0) {
						continue;
					}
					photoDir.setPhotoCount(picSize);
					photoDirs.add(photoDir);
					// The comparison is strict, so on a tie the folder found first stays current.
					if (picSize > maxPhotoCount) {
						maxPhotoCount = picSize;
						currentDir = parentFile;

					}
				}
				cursor.close();
				dirPaths = null;
				// Posted only after the scan has finished and the cursor is closed, so the handler
				// sees the full folder list and counts.
				handler.sendEmptyMessage(0x110);
			}
		}).start();
	}

	private Map<String, List<String>> dirPhotosMap;

	private void showDirPhotos() {
		// currentDir stays null when no folder held a matching file, for example when the media
		// store returned no images.
		if (currentDir == null) {
			Toast.makeText(getApplicationContext(), "没扫描到图片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			photoDates.clear();

			// Uses the same name filter as the loader's count, and Arrays.asList wraps the array
			// without copying, as a fixed-size list.
			dirPhotoNames = Arrays.asList(currentDir.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					if (filename.endsWith(".jpg") || filename.endsWith(".JPG") || filename.endsWith(".png") || filename.endsWith(".PNG")
							|| filename.endsWith(".jpeg") || filename.endsWith(".JPEG")) {
						return true;
					}

					return false;
				}
			}));

			// The names are already filtered, so each one gets a date and photoDates matches
			// dirPhotoNames in length and order.
			for (String name : dirPhotoNames) {
				if (name.endsWith(".jpg") || name.endsWith(".JPG") || name.endsWith(".png") || name.endsWith(".PNG") || name.endsWith(".jpeg")
						|| name.endsWith(".JPEG")){
					File file = new File(currentDir.getAbsolutePath() + "/" + name);
					photoDates.add(formatDate(file.lastModified()));
				}

			}

			photoAdapter = new PhotoGridAdapter(getApplicationContext(), dirPhotoNames, R.layout.grid_item, currentDir.getAbsolutePath());
			photoAdapter.setOnPhotoClickListener(this);
			photoGrid.setAdapter(photoAdapter);
			// Shows the total over all folders, whereas onDirSelected shows the chosen folder's
			// count.
			totalCountView.setText(totalPhotoCount + "张");

		}
	}

	@Override
	public void onDirSelected(PhotoDir dir) {
				// Lists the chosen folder again rather than reusing loaded data, so files added
				// since loading show in the grid, while the count label shows the count from
				// loading.
				currentDir = new File(dir.getPath());//choose which dir.
         dirPhotoNames = Arrays.asList(currentDir.list(new FilenameFilter() {
                @Override
                         public boolean accept(File dir, String filename) {
                        if (filename.endsWith(".jpg") || filename.endsWith(".JPG") || filename.endsWith(".png") || filename.endsWith(".PNG")
                                      || filename.endsWith(".jpeg") || filename.endsWith(".JPEG"))                    {

                                                                 return true;
                				                }
     
		                    return false;
                                                            }
                   }));
		photoDates.clear();
		for (String name : dirPhotoNames) {
			if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".JPG") || name.endsWith("PNG")
					|| name.endsWith(".JPEG")) {
				File file = new File(currentDir.getAbsolutePath() + "/" + name);
				photoDates.add(formatDate(file.lastModified()));
			}
		}

		photoAdapter = new PhotoGridAdapter(getApplicationContext(), dirPhotoNames, R.layout.grid_item, currentDir.getAbsolutePath());
		photoAdapter.setOnPhotoClickListener(this);
		photoGrid.setAdapter(photoAdapter);
		totalCountView.setText(dir.getPhotoCount() + "张");
		// The name from PhotoDir keeps its leading slash.
		chooseDirView.setText(dir.getName());
		// Dismissing fires the listener from initDirPopup, which restores the window's opacity.
		dirPopupWindow.dismiss();
	}

	private void showPreview(String path) {
		// One PopupWindow is reused; each call inflates a new content view and replaces the
		// previous one.
		if (previewPopup == null) {
			previewPopup = new PopupWindow();
		}
		View preview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_show_photo, null);
		TextView previewTitleView = (TextView) preview.findViewById(R.id.title_textview);
		previewTitleView.setText("返回");
		ImageView previewBackView = (ImageView) preview.findViewById(R.id.back_button);
		ImageView previewImageView = (ImageView) preview.findViewById(R.id.iv_sp);
		TextView previewConfirmView = (TextView) preview.findViewById(R.id.add_bank);
		previewConfirmView.setText("完成");
		previewConfirmView.setVisibility(View.VISIBLE);
		// The confirm and back views reuse the add_bank and back_button ids, so onClick's cases
		// handle both screens and choose by whether the preview is showing.
		previewConfirmView.setOnClickListener(this);

		// Kept in previewBitmap so the confirm button can save exactly what is shown.
		previewBitmap = decodeBitmap(path);
		previewImageView.setImageBitmap(previewBitmap);
		previewBackView.setOnClickListener(this);

		previewPopup.setContentView(preview);
		previewPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		previewPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		previewPopup.setTouchable(true);
		previewPopup.setFocusable(true);
		previewPopup.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		previewPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Anchored to rl_showPhoto in this activity's own layout.
		previewPopup.showAtLocation((View) findViewById(R.id.rl_showPhoto), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Files under 2 MiB (2 * 1024 * 1024 = 2097152 bytes) decode at full size, and larger ones
	 * decode subsampled as ARGB_4444. If reading the size throws, length stays 0 and the file
	 * decodes at full size.
	 */
	public static Bitmap decodeBitmap(String path) {
		Bitmap bitmap = null;
		long length = 0;
		try {
			length = getFileSize(new File(path));
			Log.d("getFileSize", "" + getFileSize(new File(path)));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		if (length < 2 * 1024 * 1024) {
			bitmap = BitmapFactory.decodeFile(path);
		} else {
			op.inSampleSize = calculateInSampleSize(op, 200, 200);
			op.inPreferredConfig = Bitmap.Config.ARGB_4444;
			op.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, op);
		}
		return bitmap;
	}

	public static long getFileSize(File f) throws Exception {
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			size = fis.available();
		} else {
			f.createNewFile();
			Log.e("获取文件大小", "文件不存在!");
		}
		return size;
	}

	@Override
	public void onPhotoClick(String path, ImageView view) {
		showPreview(path);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 原始图片的宽、高
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 3;
		if (width > reqWidth || height > reqHeight) {
			final int halfWidth = width / 2;
			final int halfHeight = height / 2;
			while (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
				inSampleSize *= 9;
			}
		}

		return inSampleSize;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key closes an open preview first, like the on-screen back button; other keys,
		// and back with no preview, go to the default handling.
		if (previewPopup != null && previewPopup.isShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
			previewPopup.dismiss();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful capture finishes the activity; if the camera is cancelled, the grid
		// stays. The returned path is tempPhotoFile, set in onClick before the camera was
		// launched.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				Intent dataIntent = new Intent();
				dataIntent.putExtra("data", tempPhotoFile.getPath());
				setResult(5, dataIntent);
				finish();
			}
		}
	}
}

/*
 * A single shared instance is built by the first getInstance call, and later calls return it and
 * ignore their own arguments. loadImage records which path each view now wants, then either shows
 * a cached bitmap at once or queues a decode task and submits one pool job. That job takes a
 * single task from the front or the back of the list, depending on the type. viewPaths and tasks
 * are each guarded by their own lock, because the pool threads and the main thread both touch
 * them.
 */
package com.dordera.yunniunet.store.shopregister;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载器：在后台线程按控件大小缩小解码本地图片文件，放入内存缓存，再回到主线程显示。
 * 列表行会被复用，所以只有控件仍然对应该路径时才设置图片。等待的任务按 FIFO 或 LIFO 取出
 * （LIFO 先加载最新滚到的图片）。
 */
public class ImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader instance;

	/**
	 * The budget is one eighth of the maximum heap, counted in bytes by sizeOf; for example, a 256
	 * MB heap gives 32 MB.
	 */
	private final LruCache<String, Bitmap> cache;
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	/**
	 * WeakHashMap lets discarded views drop out without explicit removal, and each view keeps only
	 * its latest path.
	 */
	private final Map<ImageView, String> viewPaths = new WeakHashMap<ImageView, String>();
	private final ExecutorService pool;
	private final Type type;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		this.type = type;
		pool = Executors.newFixedThreadPool(threadCount);
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Must use the same unit as the budget, bytes; a 100×200 ARGB_8888 bitmap counts
				// 400 × 200 = 80,000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * threadCount and type take effect only on the first call.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new ImageLoader(threadCount, type);
		}
		return instance;
	}

	public void loadImage(final String path, final ImageView imageView) {
		synchronized (viewPaths) {
			// Recorded before the cache check, so a pending decode for this view's older path sees
			// the mismatch and leaves the view alone.
			viewPaths.put(imageView, path);
		}
		Bitmap bitmap = cache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Cleared so a reused view does not keep showing its previous image while the decode runs.
		imageView.setImageDrawable(null);
		// An unmeasured view, width 0, falls back to a third of the screen width; for example,
		// 1080 pixels gives 360.
		final int width = imageView.getWidth() > 0 ? imageView.getWidth() : imageView.getResources().getDisplayMetrics().widthPixels / 3;
		synchronized (tasks) {
			tasks.add(new Runnable() {
				@Override
				public void run() {
					final Bitmap decoded = decode(path, width);
					if (decoded == null) {
						return;
					}
					// Cached even when the view has since moved on, so a later request for the
					// path hits the cache.
					cache.put(path, decoded);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (viewPaths) {
								// Compared on the main thread with the view's latest path, so a
								// reused row shows only its current image.
								if (!path.equals(viewPaths.get(imageView))) {
									return;
								}
							}
							imageView.setImageBitmap(decoded);
						}
					});
				}
			});
		}
		// Each call adds one task and one job, but a job runs whichever task the order picks, not
		// the one just added; under LIFO the newest request runs first.
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable task;
				synchronized (tasks) {
					task = type == Type.FIFO ? tasks.pollFirst() : tasks.pollLast();
				}
				if (task != null) {
					task.run();
				}
			}
		});
	}

	/**
	 * 先只读尺寸，再以 2 的幂缩小到不小于 reqSize 的大小解码。
	 */
	private static Bitmap decode(String path, int reqSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while another halving still leaves both sides at least reqSize. For example,
		// 4000×3000 with reqSize 360 passes at 2, 4 and 8, giving 500×375; the check at 8 fails
		// because 250 is below 360, so sampleSize stays 8.
		while (options.outWidth / (sampleSize * 2) >= reqSize && options.outHeight / (sampleSize * 2) >= reqSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		// Returns null when the file can't be decoded, and the task then leaves the view empty.
		return BitmapFactory.decodeFile(path, options);
	}
}

/*
 * Lists apps two per row from a shared package list chosen by type in the constructor. getView
 * fills row p with entries 2p and 2p+1, blanking the second slot when the list length is odd. Each
 * slot shows its label at once and loads its icon on a background task. A placeholder drawable
 * holds a weak link to that task, so a recycled row ignores icons from tasks started for an
 * earlier position.
 */
package com.teltario.f2carmode;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppSelectorAdapter extends BaseAdapter {
	/**
	 * Holds the same list object as MyApplication, not a copy, so getCount and getView read its
	 * current contents.
	 */
	List<ResolveInfo> packages;
	Context context;
	
	private static final int FADE_IN_TIME = 200;
	public int typeId = 0;
	
	final static int APP_TYPE_ALL = 0;
	final static int APP_TYPE_MAPS = 1;
	
	public AppSelectorAdapter(Context ctx, int _typeId) {
		context = ctx;
		typeId = _typeId;
		// Any type other than APP_TYPE_MAPS falls back to the installed-packages list.
		switch(typeId) {
			case APP_TYPE_ALL:
				packages = MyApplication.installedPackages;
				break;
			case APP_TYPE_MAPS:
				packages = MyApplication.navigationPackages;
				break;
			default:
				packages = MyApplication.installedPackages;
				break;
		}
	}
	
	@Override
	public int getCount() {
		// Two apps per row, rounded up: 5 apps give 3 rows, 4 give 2, and an empty list gives 0.
		return (packages.size() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Holds both halves of a row; a null resolveInfo marks a blank slot.
	 */
	final class ViewHolder {
		public ImageView icon1;
		public TextView name1;
		public ResolveInfo resolveInfo1;
		
		public ImageView icon2;
		public TextView name2;
		public ResolveInfo resolveInfo2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		boolean needInflate = true;
		// A recycled view without a ViewHolder tag is inflated again.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (holder != null)
				needInflate = false;
		}
		if (needInflate) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.two_app_item, null);
			holder.icon1 = (ImageView) convertView.findViewById(R.id.icon_1);
			holder.name1 = (TextView) convertView.findViewById(R.id.name_1);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.icon_2);
			holder.name2 = (TextView) convertView.findViewById(R.id.name_2);
			convertView.setTag(holder);
		}
		
		// Example: row 2 shows entries 4 and 5.
		int firstAppIndex = position * 2;
		if (firstAppIndex < packages.size()) {
			ResolveInfo resolveInfo = packages.get(firstAppIndex);
			
			// A new task per bind; the placeholder set just below makes any earlier task for this
			// icon discard its result.
			BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(holder.icon1);
	    	AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, bitmapWorkerTask);
			
	    	holder.icon1.setImageDrawable(asyncDrawable);

	    	bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resolveInfo);
	    	
			holder.name1.setText(resolveInfo.loadLabel(context.getPackageManager()).toString());
			holder.resolveInfo1 = resolveInfo;
		} else {
			// Clearing the drawable also detaches any pending task from this slot.
			holder.icon1.setImageDrawable(null);
			holder.name1.setText("");
			holder.resolveInfo1 = null;
		}
		
		int secondAppIndex = firstAppIndex + 1;
		// With an odd count, the last row's second slot takes the else branch and shows blank.
		if (secondAppIndex < packages.size()) {
			ResolveInfo resolveInfo = packages.get(secondAppIndex);
			
			BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(holder.icon2);
	    	AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, bitmapWorkerTask);
			
	    	holder.icon2.setImageDrawable(asyncDrawable);

	    	bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resolveInfo);
			
			holder.name2.setText(resolveInfo.loadLabel(context.getPackageManager()).toString());
			holder.resolveInfo2 = resolveInfo;
		} else {
			holder.icon2.setImageDrawable(null);
			holder.name2.setText("");
			holder.resolveInfo2 = null;
		}
		return convertView;
	}
	
	private void setImageDrawable(ImageView icon, Drawable drawable) {
        icon.setImageDrawable(drawable);
    }
	
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView icon) {
        if (icon != null) {
            final Drawable drawable = icon.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
	
	static class AsyncDrawable extends BitmapDrawable {
        private WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
	
	class BitmapWorkerTask extends AsyncTask<ResolveInfo, Void, Drawable> {
        private WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(ImageView icon) {
            imageViewReference = new WeakReference<ImageView>(icon);
        }

        @Override
        protected Drawable doInBackground(ResolveInfo... params) {
            // Runs off the main thread, using the adapter's stored context to reach the package
            // manager.
            return params[0].loadIcon(context.getPackageManager());
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A cancelled task drops its result rather than applying it.
            if (isCancelled()) {
            	drawable = null;
            }

            ImageView imageView = getAttachedImageView();
            if (drawable != null && imageView != null)
                setImageDrawable(imageView, drawable);
        }

        @Override
        protected void onCancelled(Drawable drawable) {
            super.onCancelled(drawable);
        }

        /**
         * Returns the view only while its drawable is still this task's placeholder, so a row
         * rebound to another app keeps its newer icon.
         */
        private ImageView getAttachedImageView() {
        	ImageView icon = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(icon);

            if (this == bitmapWorkerTask)
                return icon;
            
            return null;
        }
    }
	
	private void setupHolder(ViewHolder holder, int position) {
		
	}
}

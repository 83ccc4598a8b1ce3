/*
 * Shows one page of a five-column app picker. Each fragment instance covers ten slots, taken from
 * a shared package list (all apps or navigation apps, chosen by the type argument) starting at
 * index groupID times ten. The adapter sets each cell's label at once and starts a background task
 * to load its icon. The ImageView holds a placeholder drawable that points to that task, so a
 * recycled cell only accepts the icon of its latest task. Tapping a filled cell logs an analytics
 * event and broadcasts the chosen ResolveInfo; navigation apps ask for confirmation first while
 * the USB service reports a connected device.
 */
package com.teltario.f2carmode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.f2carmode.ui.LineGridView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.List;

public class AddAppsGridFragment extends Fragment {
	private static final String ARG_GROUP_ID = "groupID";
	private static final String ARG_SLOT_ID = "slotID";
	private static final String ARG_TYPE_ID = "typeID";
	
	/**
	 * Page index; the adapter's first entry is groupID * ITEMS_PER_PAGE.
	 */
	private int groupID;
	private int slotID;
	AppsGridAdapter appsGridAdapter;
	
	private static final int FADE_IN_TIME = 200;
	public static final int ITEMS_PER_PAGE = 10;
	
	/**
	 * Selects the source list in getView; any value other than APP_TYPE_MAPS reads the
	 * installed-packages list.
	 */
	public int type_id = 0;
	final static int APP_TYPE_ALL = 0;
	final static int APP_TYPE_MAPS = 1;
	
	/**
	 * Half the grid's measured height, so two rows fill the page. It stays 0 until the runnable
	 * posted in onCreateView runs, and cells bound before then get no minimum height.
	 */
	int gridHeight = 0;
	
	/**
	 * Arguments go into a Bundle so they come back in onCreate when the system re-creates the
	 * fragment.
	 */
	public static AddAppsGridFragment newInstance(int groupId, int slotId, int typeId) {
		AddAppsGridFragment fragment = new AddAppsGridFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_GROUP_ID, groupId);
		args.putInt(ARG_SLOT_ID, slotId);
		args.putInt(ARG_TYPE_ID, typeId);
		fragment.setArguments(args);
		return fragment;
	}
	public AddAppsGridFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults of 0, which means page 0 of all apps.
		if (getArguments() != null) {
			groupID = getArguments().getInt(ARG_GROUP_ID);
			slotID = getArguments().getInt(ARG_SLOT_ID);
			type_id = getArguments().getInt(ARG_TYPE_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_apps_grid, container, false);
		final LineGridView gridView = (LineGridView)view.findViewById(R.id.apps_grid);

		/* border of apps_grid should be fixed to transparent color */
		gridView.setBackgroundResource(0);
		((FrameLayout.LayoutParams) gridView.getLayoutParams()).leftMargin = 0;
		((FrameLayout.LayoutParams) gridView.getLayoutParams()).rightMargin = 0;
		
		gridView.setNeedDrawLine(false);
		// Five columns times two rows gives the ten slots of ITEMS_PER_PAGE.
		gridView.setNumColumns(5);
		appsGridAdapter = new AppsGridAdapter();
		
		gridView.setAdapter(appsGridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getView always tags the cell with a ViewHolder. Blank slots carry a null
				// resolveInfo, so tapping them does nothing.
				final ViewHolder holder = (ViewHolder)view.getTag();
				if (holder.resolveInfo != null) {
					if (type_id == APP_TYPE_MAPS) {
						try {
							// With no USB service, or no connected device, the else branch
							// broadcasts straight away without a dialog.
							if (com.teltario.aoausbconnect.MainActivity.mUsbService != null && com.teltario.aoausbconnect.MainActivity.mUsbService.isDeviceConnect()) {
								((MyApplication) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_Navigation_select").build());
								final View v = getActivity().getLayoutInflater().inflate(R.layout.map_app_confirm_dlg, null);
								final Dialog dialog = new Dialog(getActivity(), R.style.MapConfirmDialog);
								// The dialog content is sized to 542 by 121 dp, converted to
								// pixels for this screen.
								dialog.addContentView(v, new LinearLayout.LayoutParams(HelperClass.dip2px(getActivity(), 542), HelperClass.dip2px(getActivity(), 121)));
								String msg = String.format(getResources().getString(R.string.navi_app_sel_hint), holder.resolveInfo.loadLabel(getActivity().getPackageManager()));
								
								((TextView)v.findViewById(R.id.text)).setText(msg);
								v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View dlgv) {
										((MyApplication) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_Navigation_confirm").build());
										MyApplication app = (MyApplication) getActivity().getApplication();
										if (app != null)
											app.doBeep();
										// The dialog is dismissed before the selection is
										// broadcast.
										dialog.dismiss();
										Intent intent = new Intent("com.teltario.f2carmode.updateapp");
										intent.putExtra("resolveInfo", holder.resolveInfo);
										getActivity().sendBroadcast(intent);
									}
								});
								v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View dlgv) {
										MyApplication app = (MyApplication) getActivity().getApplication();
										if (app != null)
											app.doBeep();
										dialog.dismiss();
									}
								});
								dialog.show();
							} else {
								((MyApplication) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_Navigation_confirm").build());
								Intent intent = new Intent("com.teltario.f2carmode.updateapp");
								intent.putExtra("resolveInfo", holder.resolveInfo);
								getActivity().sendBroadcast(intent);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {	// type_id != APP_TYPE_MAPS
						Tracker mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();
						// The analytics action name depends on whether mirror mode is active; the
						// broadcast is the same either way.
						if (com.teltario.aoausbconnect.MainActivity.isInMirrorMode())
							mTracker.send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("2Din_App_add_confirm").build());
						else
							mTracker.send(new HitBuilders.EventBuilder().setCategory("clicked").setAction("Mobile_App_add_confirm").build());
						Intent intent = new Intent("com.teltario.f2carmode.updateapp");
						intent.putExtra("resolveInfo", holder.resolveInfo);
						getActivity().sendBroadcast(intent);
					}
				}
			}
		});
		
		// The runnable runs after the grid has been laid out, so getMeasuredHeight returns a real
		// size. notifyDataSetChanged then rebinds every cell with the new minimum height.
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridHeight = gridView.getMeasuredHeight() / 2;
				appsGridAdapter.notifyDataSetChanged();
			}
		});
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Compares by reference, not equals(), so only the very same ResolveInfo instance held in
	 * addedPackages counts as added.
	 */
	boolean isPackageAdded(ResolveInfo info) {
		for(ResolveInfo resolveInfo : MyApplication.addedPackages) {
			if (info == resolveInfo)
				return true;
		}
		return false;
	}
	
	private final class ViewHolder {
		public ImageView icon;
		public TextView name;
		public ResolveInfo resolveInfo;
	}
	
	private class AppsGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Always ten slots, even on the last page; slots past the end of the list render
			// blank.
			return ITEMS_PER_PAGE;
		}

		@Override
		public Object getItem(int position) {
			// No item objects are exposed; the click listener reads the cell's ViewHolder tag
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			boolean needInflate = true;
			// A recycled view without a ViewHolder tag is treated like no view and inflated again.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
				if (holder != null)
					needInflate = false;
			}
			if (needInflate) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}
			
			convertView.setMinimumHeight(gridHeight);
			
			List<ResolveInfo> packagesList;
			switch(type_id) {
				case APP_TYPE_ALL:
					packagesList = MyApplication.installedPackages;
					break;
				case APP_TYPE_MAPS:
					packagesList = MyApplication.navigationPackages;
					break;
				default:
					packagesList = MyApplication.installedPackages;
					break;
			}
			// Example: groupID 2 and position 3 give pos 23. If the list has 21 entries, that slot
			// takes the else branch and shows blank.
			int pos = groupID * ITEMS_PER_PAGE + position;
			if (pos < packagesList.size()) {
				ResolveInfo resolveInfo = packagesList.get(pos);
				// Each bind starts a new task. A task from an earlier bind of this cell is not
				// cancelled, but its result is dropped because the cell's drawable no longer
				// points to it.
				BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(holder.icon);
		    	// The null bitmap draws nothing while the icon loads; the drawable only marks
		    	// which task owns the cell.
		    	AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, bitmapWorkerTask);
				
		    	holder.icon.setImageDrawable(asyncDrawable);

		    	// The thread pool executor lets the icon loads of several cells run in parallel.
		    	bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resolveInfo);
		    	
				holder.name.setText(resolveInfo.loadLabel(getActivity().getPackageManager()).toString());
				holder.resolveInfo = resolveInfo;
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
				// Icons are forced to 56 dp square.
				lp.width = lp.height = HelperClass.dip2px(getActivity(), 56);
				holder.icon.setLayoutParams(lp);
			} else {
				// Clearing the drawable also removes any placeholder, so a pending task for this
				// cell finds no owner and discards its icon.
				holder.icon.setImageDrawable(null);
				holder.name.setText("");
				holder.resolveInfo = null;
			}
			
			return convertView;
		}
	}
	
	private void setImageDrawable(ImageView icon, Drawable drawable) {
        icon.setImageDrawable(drawable);
    }
	
	/**
	 * Returns the task behind the cell's placeholder drawable. It returns null when the view is
	 * null, when the drawable is a loaded icon or anything else, or when the task has been garbage
	 * collected.
	 */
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
	
	/**
	 * The task is held weakly, so the placeholder does not keep a finished task alive.
	 */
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
        /**
         * Held weakly so a pending load does not keep a discarded cell in memory.
         */
        private WeakReference<ImageView> imageViewReference;
        // Taken while attached: the picker may be closed before the load runs.
        private final PackageManager packageManager;

        BitmapWorkerTask(ImageView icon) {
            imageViewReference = new WeakReference<ImageView>(icon);
            // getActivity() must be non-null here, so the task has to be built while the fragment
            // is attached, as getView does.
            packageManager = getActivity().getPackageManager();
        }

        @Override
        protected Drawable doInBackground(ResolveInfo... params) {
            // Only the first ResolveInfo is used; each execute call passes exactly one.
            return params[0].loadIcon(packageManager);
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
         * Returns the view only if it still exists and its current drawable is this task's
         * placeholder. Example: a cell bound to app A and then rebound to app B holds B's
         * placeholder, so A's task gets null and its icon cannot overwrite B's.
         */
        private ImageView getAttachedImageView() {
        	ImageView icon = imageViewReference.get();
            BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(icon);

            if (this == bitmapWorkerTask)
                return icon;
            
            return null;
        }
    }
}

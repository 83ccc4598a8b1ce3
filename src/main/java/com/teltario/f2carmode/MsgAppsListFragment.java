/*
 * Shows one page of the message-app list as a single row of five toggle cells and flips each app's
 * enable flag when its cell is tapped. Page groupID covers entries groupID*5 through groupID*5+4
 * of MyApplication.msgAppList, and cells past the end of the list stay blank. Each flag is saved
 * in default shared preferences under the app's key. An app that is installed under neither its
 * first nor its second package name is drawn with a grayscale, half-transparent built-in icon and
 * gets no check mark. The grid height is measured after layout and then applied as each cell's
 * minimum height.
 */
package com.teltario.f2carmode;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.f2carmode.ui.LineGridView;

public class MsgAppsListFragment extends Fragment {

	/**
	 * Sets both the grid's column count and the adapter's cell count, and maps a cell to a list
	 * index: page 2, position 3 gives 2 * 5 + 3 = 13.
	 */
	public static final int ITEMS_PER_PAGE = 5;

	private static final String ARG_GROUP_ID = "groupID";
	/**
	 * Read from the arguments in onCreate; stays 0 when there are none.
	 */
	private int groupID;
	AppsGridAdapter appsGridAdapter;
	/**
	 * Remains 0 until the posted Runnable measures the grid, so the first pass gives cells no
	 * minimum height.
	 */
	int gridHeight = 0;
	
	/**
	 * The page number goes in the arguments bundle, which the fragment keeps when it is recreated.
	 */
	public static MsgAppsListFragment newInstance(int id) {
		MsgAppsListFragment fragment = new MsgAppsListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_GROUP_ID, id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			groupID = getArguments().getInt(ARG_GROUP_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_apps_grid, container, false);
		final LineGridView gridView = (LineGridView)v.findViewById(R.id.apps_grid);
		
		// Removes the background, margins, padding and divider lines so the five cells span the
		// whole width.
		gridView.setBackgroundResource(0);
		((FrameLayout.LayoutParams)gridView.getLayoutParams()).leftMargin = 0;
		((FrameLayout.LayoutParams)gridView.getLayoutParams()).rightMargin = 0;
		gridView.setPadding(0, 0, 0, 0);
		gridView.setNeedDrawLine(false);
		
		gridView.setNumColumns(ITEMS_PER_PAGE);
		
		appsGridAdapter = new AppsGridAdapter();
		gridView.setAdapter(appsGridAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				MyApplication application = MyApplication.getApplication();
				int index = groupID * ITEMS_PER_PAGE + position;
				// Taps on blank cells past the end of the list are ignored.
				if(index < application.msgAppList.size()) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					MyApplication.MsgApp app = application.msgAppList.get(index);
					// Flips the flag in memory, commits it synchronously under the app's key, then
					// redraws so the check mark follows.
					app.enable = !app.enable;
					editor.putBoolean(app.key, app.enable);
					editor.commit();
					appsGridAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Runs after layout, when the measured height is known; the redraw then applies it as each
		// cell's minimum height.
		gridView.post(new Runnable() {
			
			@Override
			public void run() {
				gridHeight = gridView.getMeasuredHeight();
				appsGridAdapter.notifyDataSetChanged();				
			}
		});
		
		return v;
	}
	
	/**
	 * Always reports five cells whatever the list size; getView finds each app by index, not
	 * through getItem.
	 */
	private class AppsGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ITEMS_PER_PAGE;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			boolean createView;
			ViewHolder viewHolder = null;
			// A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh one
			// is inflated.
			if(convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
				if(viewHolder != null) {
					createView = false;
				} else {
					createView = true;					
				}
			} else {
				createView = true;
			}
			
			if(createView) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(getContext()).inflate(R.layout.msg_app_item, null);
				viewHolder.icon = (ImageView)view.findViewById(R.id.icon);
				viewHolder.name = (TextView)view.findViewById(R.id.name);
				viewHolder.checkFrame = view.findViewById(R.id.check_frame);
				view.setTag(viewHolder);
			} else {
				view = convertView;
			}
			
			view.setMinimumHeight(gridHeight);
			
			MyApplication.MsgApp appInfo = null;

			MyApplication application = MyApplication.getApplication();
			int index = groupID * ITEMS_PER_PAGE + position;
			if(index < application.msgAppList.size()) {
				appInfo = application.msgAppList.get(index);
				
				PackageInfo packageInfo = null;

				try {
					// The first package name is tried, then the second when the first is not
					// installed and the app has more than one; NameNotFoundException is only
					// logged.
					packageInfo = getActivity().getPackageManager().getPackageInfo(appInfo.packageNames[0], 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if(packageInfo == null && appInfo.packageNames.length > 1) {
					try {
						packageInfo = getActivity().getPackageManager().getPackageInfo(appInfo.packageNames[1], 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
					
				viewHolder.checkFrame.setVisibility(View.VISIBLE);
				// The check shows only when the app is both enabled and installed, so an enabled
				// app that is missing shows no check.
				if(appInfo.enable && packageInfo != null) {
					viewHolder.checkFrame.setBackgroundResource(R.drawable.msg_check);
				} else {
					viewHolder.checkFrame.setBackgroundResource(0);
				}
				
				if(packageInfo != null) {
					viewHolder.icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(getActivity().getPackageManager()));
					viewHolder.name.setText(packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()));
					// Alpha is reset to 1 because a recycled cell may still hold 0.5 from a
					// missing app.
					viewHolder.name.setAlpha(1);
					viewHolder.icon.setAlpha(1);
				} else {
					// The fallback icon resource must be a BitmapDrawable, since it is cast before
					// grayscaling.
					BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(appInfo.iconRes);
					Bitmap bm = bd.getBitmap();
					bm = toGrayScale(bm);
					viewHolder.icon.setImageBitmap(bm);
					viewHolder.name.setAlpha(0.5f);
					viewHolder.icon.setAlpha(0.5f);
					viewHolder.name.setText(appInfo.nameRes);
				}
			} else {
				// Blank cells clear the icon, hide the check frame and empty the label, so nothing
				// is left over from a recycled view.
				viewHolder.icon.setImageDrawable(null);
				viewHolder.checkFrame.setVisibility(View.GONE);
				viewHolder.name.setText("");
			}
			
			return view;
		}
	}
	
    private final class ViewHolder {
    	public ImageView icon;
        public TextView name;
        public View checkFrame;
    }
    
    /**
     * Draws the source onto a new RGB_565 bitmap of the same size through a zero-saturation color
     * filter and returns that copy, leaving the source unchanged.
     */
    public Bitmap toGrayScale(Bitmap bmpOriginal)        
    {        
        int width, height;        
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();            

        Bitmap bmpGrayScale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);        
        Canvas c = new Canvas(bmpGrayScale);        
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();        
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);        
        paint.setColorFilter(f);        
        c.drawBitmap(bmpOriginal, 0, 0, paint);        
        return bmpGrayScale;
    }  
    
}

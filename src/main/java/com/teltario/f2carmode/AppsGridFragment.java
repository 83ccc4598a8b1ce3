/*
 * Shows one page of eight app slots from the shared MyApplication.addedPackages list, where page
 * groupID covers slots groupID*8 to groupID*8+7. Tapping an empty slot broadcasts a request to add
 * an app to that slot. Tapping a filled slot either clears it (edit mode) or launches the app, and
 * a long press broadcasts an editapp request. Every change to the list is announced with a
 * datachanged broadcast, which each attached grid receives in order to redraw, flag the list for
 * saving and refresh the added-app tray. The list is written to shared preferences when the view
 * is destroyed and again on detach.
 */
package com.teltario.f2carmode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashSet;
import java.util.Set;

public class AppsGridFragment extends Fragment {
    private static final String ARG_GROUP_ID = "groupID";
    /**
     * Icon of the empty slot currently shown as pressed, kept so ACTION_UP or ACTION_CANCEL can
     * restore the normal add image; it is null when no slot is pressed.
     */
    ImageView appIcon;
    /**
     * Page index; with 8 slots per page it offsets every position into the shared list, so page 2
     * position 3 is slot 19.
     */
    private int groupID;
    AppsGridAdapter appsGridAdapter;
    /**
     * Created together with the fragment, so the instance registered in onAttach is the same one
     * unregistered in onDetach.
     */
    DataChangedReceiver dataChangedReceiver = new DataChangedReceiver();

    /**
     * The page index travels in the arguments bundle rather than a field, so it comes back when
     * the system recreates the fragment from its arguments.
     */
    public static AppsGridFragment newInstance(int groupID) {
        AppsGridFragment fragment = new AppsGridFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_ID, groupID);
        fragment.setArguments(args);
        return fragment;
    }

    public AppsGridFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, groupID stays 0 and the grid shows the first page.
        if (getArguments() != null) {
            groupID = getArguments().getInt(ARG_GROUP_ID);
        }
    }

    /**
     * Cell sizes taken from the measured grid once layout has run; both are 0 until then, so the
     * first bind gives cells no minimum height.
     */
    int gridHeight = 0;
    int gridWidth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apps_grid, container, false);
        final GridView gridView = (GridView) rootView.findViewById(R.id.apps_grid);
        appsGridAdapter = new AppsGridAdapter();
        gridView.setAdapter(appsGridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // The position within the page maps to the global slot index, e.g. page 1 position
                // 2 reads slot 10.
                ResolveInfo resolveInfo = MyApplication.addedPackages.get(groupID * 8 + which);
                // Empty slot: log which display mode the add happened in, then ask by broadcast
                // for an app to be chosen for this slot index.
                if (resolveInfo == null) {
                    Tracker t =
                                ((MyApplication) getActivity().getApplication()).getDefaultTracker();
                    if (com.teltario.aoausbconnect.MainActivity.isInMirrorMode()) {
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("clicked")
                                .setAction("2Din_App_add")
                                .build());
                    } else {
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("clicked")
                                .setAction("Mobile_App_add")
                                .build());
                    }
                    Intent intent = new Intent("com.teltario.f2carmode.addapp");
                    intent.putExtra("slot_id", groupID * 8 + which);
                    getActivity().sendBroadcast(intent);
                } else {
                    // In edit mode a tap on a filled slot removes its app, and the datachanged
                    // broadcast makes every grid redraw and marks the list for saving.
                    if (AppTrayFragment.isInEditMode) {
                        MyApplication.addedPackages.set(groupID * 8 + which, null);
                        Intent intent = new Intent("com.teltario.f2carmode.datachanged");
                        getActivity().sendBroadcast(intent);
                    } else if (!AppTrayFragment.isMobileMode) {
                        PackageManager manager = getActivity().getPackageManager();
                        Intent toStart = null;
                        if (manager != null) {
                            toStart = manager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                        }
                        // A package with no launchable activity gives a null intent and is skipped
                        // rather than started.
                        if (toStart != null) {
                            startActivity(toStart);
                        }
                    }
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int which, long id) {
                // Any long press, on an empty or a filled slot, broadcasts the edit request;
                // returning true consumes the event, so no click follows.
                Intent intent = new Intent("com.teltario.f2carmode.editapp");
                getActivity().sendBroadcast(intent);
                return true;
            }
        });

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On press, find the child cell under the finger; only an empty slot (name hidden)
                // switches to the pressed add image, and the loop stops at the first cell hit
                // either way.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    for (int i = 0; i < gridView.getChildCount(); i++) {
                        View view = gridView.getChildAt(i);
                        if (inRangeOfView(view, event)) {
                            ViewHolder holder = (ViewHolder) view.getTag();
                            if (holder != null && holder.appName.getVisibility() == View.GONE) {
                                appIcon = holder.appIcon;
                                holder.appIcon.setImageResource(R.drawable.add_app_press_down);
                            }
                            break;
                        }
                    }
                }
                // Restore the pressed add image when the gesture ends or is cancelled, and forget
                // it so the next gesture starts fresh.
                if ((event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) && appIcon != null) {
                    appIcon.setImageResource(R.drawable.add_app);
                    appIcon = null;
                }
                // Returning false leaves the event to GridView, so clicks, long presses and
                // scrolling still work.
                return false;
            }
        });

        // Posted so it runs after the grid has been laid out and measured; the cell height is half
        // the grid height, e.g. 600 px gives 300 px, and the redraw applies it to every cell.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridHeight = gridView.getMeasuredHeight() / 2;
                gridWidth = gridView.getMeasuredWidth() / 4;
                appsGridAdapter.notifyDataSetChanged();
            }
        });
        return rootView;
    }

    /**
     * Child X and Y are relative to the grid, as are the touch coordinates the grid receives, so
     * this is a plain bounds check that counts the edges as inside.
     */
    private boolean inRangeOfView(View view, MotionEvent ev) {
        int x = (int) view.getX();
        int y = (int) view.getY();
        if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y
                || ev.getY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered against the activity here and removed in onDetach, so the receiver stays live
        // for the whole attached lifetime, even while no view exists.
        getActivity().registerReceiver(dataChangedReceiver,
                new IntentFilter("com.teltario.f2carmode.datachanged"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving clears the dirty flag, so the later call in onDetach writes again only if the
        // list changed in between.
        saveAddedPackages(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        saveAddedPackages(getActivity());
        getActivity().unregisterReceiver(dataChangedReceiver);
    }

    /**
     * Reacts to every datachanged broadcast, whichever page sent it: it redraws this page, marks
     * the list as needing a save and pushes the new list to the added-app tray. A RemoteException
     * from that push is only printed.
     */
    class DataChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            appsGridAdapter.notifyDataSetChanged();
            MyApplication.mbNeedSave = true;
            try {
                com.teltario.aoausbconnect.MainActivity.updateAddedAppTray();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed at 8 cells per page; getView looks up each slot by position, so getItem and getItemId
     * carry no data.
     */
    private class AppsGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int which) {
            return 0;
        }

        @Override
        public View getView(final int which, View convertView, ViewGroup parent) {
            // The delete badge carries it, set on every bind, since views are recycled.
            final int id = groupID * 8 + which;
            ViewHolder holder = null;
            boolean needInflate = false;
            // A recycled view without a ViewHolder tag cannot be rebound, so it is handled like a
            // missing view and a new one is inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null) needInflate = true;
            } else {
                needInflate = true;
            }

            if (needInflate) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.app_item, null);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.deletIcon = (ImageView) convertView.findViewById(R.id.edit_delete);
                // The listener is attached once per inflated view and reads the slot from the
                // badge tag at click time, so it follows whichever slot the view is bound to now.
                holder.deletIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker t =
                                    ((MyApplication) getActivity().getApplication()).getDefaultTracker();
                        if (com.teltario.aoausbconnect.MainActivity.isInMirrorMode()) {
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("clicked")
                                    .setAction("2Din_App_delete")
                                    .build());
                        } else {
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("clicked")
                                    .setAction("Mobile_App_delete")
                                    .build());
                        }
                        MyApplication.addedPackages.set((Integer) v.getTag(), null);
                        Intent intent = new Intent("com.teltario.f2carmode.datachanged");
                        getActivity().sendBroadcast(intent);
                    }
                });
                holder.appName = (TextView) convertView.findViewById(R.id.name);
                holder.position = which;
                convertView.setTag(holder);
            }

            holder.deletIcon.setTag(id);

            convertView.setMinimumHeight(gridHeight);

            // Hidden first on every bind so a recycled view never keeps another slot's badge; it
            // is shown again only for filled slots in edit mode.
            holder.deletIcon.setVisibility(View.GONE);
            ResolveInfo info = MyApplication.addedPackages.get(groupID * 8 + which);
            // A filled slot shows its label and a 61 dp icon; an empty slot hides the name, which
            // the touch listener uses to spot empty slots, and shows the add image at 58 dp.
            if (info != null) {
                holder.appName.setVisibility(View.VISIBLE);
                holder.appName.setText(info.loadLabel(getActivity().getPackageManager()).toString());
                Drawable icon = info.loadIcon(getActivity().getPackageManager());
                RelativeLayout.LayoutParams relaLP = (RelativeLayout.LayoutParams) holder.appIcon.getLayoutParams();
                relaLP.height = relaLP.width = HelperClass.dip2px(getActivity(), 61f);
                holder.appIcon.setLayoutParams(relaLP);
                holder.appIcon.setImageDrawable(icon);
                if (AppTrayFragment.isInEditMode) {
                    holder.deletIcon.setVisibility(View.VISIBLE);
                }
            } else {
                holder.appName.setVisibility(View.GONE);
                Drawable icon = getResources().getDrawable(R.drawable.add_app);
                RelativeLayout.LayoutParams relaLP = (RelativeLayout.LayoutParams) holder.appIcon.getLayoutParams();
                relaLP.height = relaLP.width = HelperClass.dip2px(getActivity(), 58f);
                holder.appIcon.setLayoutParams(relaLP);
                holder.appIcon.setImageDrawable(icon);
            }

            return convertView;
        }
    }

    private final class ViewHolder {
        public ImageView appIcon;
        public TextView appName;
        public ImageView deletIcon;
        public int position;
    }

    /**
     * Does nothing unless mbNeedSave is set; otherwise writes the filled slots, sends analytics
     * for each selected app and for the installed and selected totals, and clears the flag.
     */
    public static void saveAddedPackages(Activity activity) {
        if (!MyApplication.mbNeedSave) return;
        Tracker t = ((MyApplication) activity.getApplication()).getDefaultTracker();

        // i is the slot index and also advances for empty slots, so each stored entry, e.g. one
        // starting with 5@ for slot 5, records where the app belongs; the string set itself keeps
        // no order, and empty slots are not stored.
        int i = 0;
        Set<String> list = new HashSet<>();
        for (ResolveInfo info : MyApplication.addedPackages) {
            if (info != null) {
                list.add(i + "@" + info.activityInfo.packageName + "@" + info.activityInfo.name);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("auto")
                        .setAction("Mobile_App_selected app name_" +
                                   info.loadLabel(activity.getPackageManager()).toString())
                        .build());
            }
            ++i;
        }
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putStringSet("addedPackaged", list);
        // commit writes synchronously, so the list is on disk before the fragment goes away.
        editor.commit();

        t.send(new HitBuilders.EventBuilder()
                .setCategory("auto")
                .setAction("Mobile_App_app total number_" +
                           MyApplication.installedPackages.size())
                .build());

        t.send(new HitBuilders.EventBuilder()
                .setCategory("auto")
                .setAction("Mobile_App_selected app total number_" + list.size())
                .build());

        // Cleared last, so a save cut short by an exception leaves the flag set for the next call.
        MyApplication.mbNeedSave = false;
    }
}

/*
 * Hosts a debug screen inside MainActivity that inflates test_fragm, looks up its widgets and
 * wires buttons to the activity and to the static MainActivity.mUsbService. onCreateView runs
 * initUI to fill the view fields, then InitData to attach listeners, build the list adapter and
 * pick which layout is visible. Button handlers fetch the hosting activity on each click and
 * return quietly when the fragment has no activity. A public string list and its adapter feed the
 * ListView, and the clear button empties that list.
 */
package com.teltario.aoausbconnect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltario.f2carmode.R;

import java.util.ArrayList;

public class TestFragment extends Fragment
{
    private String  TAG = this.getClass().getSimpleName();

    /**
     * Root of the inflated layout, set in onCreateView; every lookup in initUI searches this view,
     * so it must be assigned first.
     */
    private View    mView = null;
    ToggleButton    mServiceBt =null;
	TextView        mTvDeviceInfo=null;
	TextView        mTvServiceInfo=null;
	TextView        mTvImageInfo=null;
	TextView        mTvGpsInfo=null;
	Button          mBtTest=null;
	Button          mBtTestCleanInfo=null;
	Button          mBtStopService=null;
	Button          mBtOpenDevice=null;
	Button          mBtCloseDevice=null;
	Button          mBtStartSendFakeGPS=null;
	Button          mBtStopSendFakeGPS=null;
	Button          mBtMenu=null;
	Button          mBtImageMenu=null;
	/**
	 * The adapter wraps this same ArrayList, so rows change only after a change to the list is
	 * followed by notifyDataSetChanged.
	 */
	public ListView   mLvTestInfo=null;
	public ArrayList<String> mTestInfoItem=null;
	public ArrayAdapter<String> mTestInfoAdapter;

	RelativeLayout  mImageLayout=null;
	TextView        mtvMile=null;

	LinearLayout    mTestLayout=null;
	RelativeLayout  mNotifcationLayout=null;
	TextView        mtvNotificaitonTitle=null;
	TextView        mtvNotificationText=null;

	String          mNotificationTitle, mNotificationText, mNotificationBigText;

	ImageView       mIvDirection;
	/**
	 * Direction codes numbered consecutively from DIRECT_NONE = 0 to DIRECT_SLIGHT_RIGHT = 7.
	 */
	static final int DIRECT_NONE= 0;
	static final int DIRECT_FORWARD = 1;
	static final int DIRECT_LEFT = 2;
	static final int DIRECT_RIGHT = 3;
	static final int DIRECT_RAMP_LEFT = 4;
	static final int DIRECT_RAMP_RIGHT = 5;
	static final int DIRECT_SLIGHT_LEFT = 6;
	static final int DIRECT_SLIGHT_RIGHT = 7;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate( savedInstanceState);
	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
        // Passing the container supplies layout parameters, while attachToRoot false leaves
        // attaching the returned view to the fragment manager.
        mView = inflater.inflate(R.layout.test_fragm, container, false); 
		// initUI must run before InitData, because InitData calls setOnClickListener on the fields
		// initUI fills; reversing them would dereference null views.
		initUI();
		InitData();
		return mView;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	/**
	 * Each cast must match the widget type declared in test_fragm, or the cast throws
	 * ClassCastException when the view is created.
	 */
	private void initUI()
	{
	    mServiceBt =(ToggleButton) mView.findViewById(R.id.serviceBt);
	    mTvDeviceInfo =(TextView) mView.findViewById(R.id.device_info);
	    mTvServiceInfo =(TextView) mView.findViewById(R.id.service_info);
	    mTvImageInfo =(TextView) mView.findViewById(R.id.image_info);
	    mTvGpsInfo =(TextView) mView.findViewById(R.id.gps_info);
	    mBtTest = (Button) mView.findViewById(R.id.btTest);
	    mBtTestCleanInfo = (Button) mView.findViewById(R.id.btTestcleaninfo);
        mBtStopService=(Button) mView.findViewById(R.id.btStopService);
        mBtOpenDevice=(Button) mView.findViewById(R.id.btOpenDevice);
        mBtCloseDevice=(Button) mView.findViewById(R.id.btCloseDevice);
        mBtStartSendFakeGPS=(Button) mView.findViewById(R.id.btStartTestFakeGps);
        mBtStopSendFakeGPS=(Button) mView.findViewById(R.id.btStopTestFakeGps);
        mBtMenu=(Button) mView.findViewById(R.id.btMenu);
        mBtImageMenu=(Button) mView.findViewById(R.id.btImageMenu);
        mLvTestInfo =(ListView) mView.findViewById(R.id.lvTestInfo);
        mImageLayout =(RelativeLayout) mView.findViewById(R.id.Image_layout);
        mTestLayout =(LinearLayout) mView.findViewById(R.id.test_Layout);

        mNotifcationLayout = (RelativeLayout) mView.findViewById(R.id.Information_Layout);
        mtvNotificaitonTitle = (TextView) mView.findViewById(R.id.tvInformationTitle);
        mtvNotificationText = (TextView) mView.findViewById(R.id.tvInformationText);
        mtvMile = (TextView) mView.findViewById(R.id.tvInformationMile);
        mIvDirection = (ImageView)   mView.findViewById(R.id.ivInformationDirection);
	}
	
    /**
     * Wiring listeners before the list exists works because the clear handler reads mTestInfoItem
     * only when clicked, after the list is assigned below.
     */
    public void InitData()
    {
        mBtTest.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // getActivity returns null once the fragment is detached, so each handler
                    // bails out rather than calling into a missing activity.
                    MainActivity mainAct =(MainActivity)(TestFragment.this.getActivity());

                    if (mainAct==null)
                    {
                        return;
                    }
                    // The service is a static field checked per click; any exception from cmdTest
                    // is caught and printed so a failing call does not end the click handling.
                    if (MainActivity.mUsbService!=null)
                    {
                        MainActivity.mUsbService.cmdTest();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        mBtTestCleanInfo.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    // Clearing the list without notifying would leave stale rows drawn; the GPS
                    // label is also reset to its "gps:" prefix.
                    mTestInfoItem.clear();
                    mTestInfoAdapter.notifyDataSetChanged();
                    mTvGpsInfo.setText("gps:");
            }
        });

        mBtStopService.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mainAct =(MainActivity)(TestFragment.this.getActivity());

                if (mainAct==null)
                {
                    return;
                }
                mainAct.StopService();
            }
        });

        mBtOpenDevice.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    MainActivity mainAct =(MainActivity)(TestFragment.this.getActivity());

                    if (mainAct==null)
                    {
                        return;
                    }

                    // The returned code is shown as is: a return of 0 displays " 4 devce open =
                    // 0". Exceptions thrown here are caught below and printed.
                    int iRet=MainActivity.mUsbService.openDevice();
                    mTvDeviceInfo.setText(" 4 devce open = "+iRet);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        mBtCloseDevice.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    MainActivity mainAct =(MainActivity)(TestFragment.this.getActivity());

                    if (mainAct==null)
                    {
                        return;
                    }
                    // The label is set only after closeDevice returns; an exception skips it and
                    // is printed instead.
                    MainActivity.mUsbService.closeDevice();
                    mTvDeviceInfo.setText(" 4 devce close ");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        mBtStartSendFakeGPS.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	
            }
        });

        mBtStopSendFakeGPS.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	
            }
        });

        mBtMenu.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both menu buttons open the same activity options menu.
                MainActivity mMainActivity =(MainActivity)(TestFragment.this.getActivity());
                if (mMainActivity==null )
                {
                    return;
                }

                mMainActivity.openOptionsMenu();
            }
        });
        
        mBtImageMenu.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mMainActivity =(MainActivity)(TestFragment.this.getActivity());
                if (mMainActivity==null )
                {
                    return;
                }

                mMainActivity.openOptionsMenu();
            }
        });

        mTestInfoItem=new ArrayList<String>();
        // simple_list_item_1 renders each string as one TextView row, using the activity as
        // context.
        mTestInfoAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                mTestInfoItem);
        mLvTestInfo.setAdapter(mTestInfoAdapter);
        // Called last so the layouts are switched only after all views are found and wired.
        showUIMode ();
    }


    /**
     * Does nothing without a hosting activity; otherwise shows the test layout and hides the image
     * and notification layouts.
     */
    void showUIMode ()
    {
        MainActivity mainActivity=(MainActivity)(getActivity());

        if (mainActivity==null)
        {
            return;
        }

        mTestLayout.setVisibility(View.VISIBLE);
        mImageLayout.setVisibility( View.GONE);
        mNotifcationLayout.setVisibility(View.GONE);
    }
	

}

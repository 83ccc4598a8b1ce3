/*
 * Edits the colon-separated, six-part value in MyApplication.mSettingBTMac through six
 * two-character text fields. On create it loads the stored value, falling back to DEF_BTMAC when
 * it is null or empty, and spreads its parts over the fields. Set checks every field in order with
 * isInputValid and only then joins and saves them; Clean shows "00" in each field, stores
 * DEF_BTMAC and saves.
 */
package com.teltario.f2carmode;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutSettingActivity extends F2Activity  {

    Context mContext;
    EditText mEtBtmcTag0, mEtBtmcTag1,mEtBtmcTag2,mEtBtmcTag3,mEtBtmcTag4,mEtBtmcTag5;
    Button btSetting, btClean;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        mContext=this;
        setContentView(R.layout.activity_about_setting);
        initUI();
    }

    public void initUI()
    {
    	mEtBtmcTag0=(EditText)findViewById(R.id.btmac_tag0);
    	mEtBtmcTag1=(EditText)findViewById(R.id.btmac_tag1);
    	mEtBtmcTag2=(EditText)findViewById(R.id.btmac_tag2);
    	mEtBtmcTag3=(EditText)findViewById(R.id.btmac_tag3);
    	mEtBtmcTag4=(EditText)findViewById(R.id.btmac_tag4);
    	mEtBtmcTag5=(EditText)findViewById(R.id.btmac_tag5);
    	btSetting=(Button) findViewById(R.id.bt_btmac_set);
    	btClean=(Button) findViewById(R.id.bt_btmac_clean);
    	
        // Writing the default back into the static field means a later save stores DEF_BTMAC even
        // if the user changes nothing.
        if (MyApplication.mSettingBTMac==null||MyApplication.mSettingBTMac.length()==0)
        {
       		 MyApplication.mSettingBTMac = MyApplication.DEF_BTMAC;
        }
    	// Fields are filled only when splitting yields at least six parts; for "12:34:56:78:9A:BC"
    	// each field gets one pair, fewer parts leave the layout's own text, and parts beyond six
    	// are ignored.
    	String [] strs =MyApplication.mSettingBTMac.split(":");
    	if (strs.length >= 6) {
    		 mEtBtmcTag0.setText(strs[0]);
    		 mEtBtmcTag1.setText(strs[1]);
    		 mEtBtmcTag2.setText(strs[2]);
    		 mEtBtmcTag3.setText(strs[3]);
    		 mEtBtmcTag4.setText(strs[4]);
    		 mEtBtmcTag5.setText(strs[5]);
        } 
    	
    	btClean.setOnClickListener (new View.OnClickListener()
        {
        	@Override
			public void onClick(View v) {
        		mEtBtmcTag0.setText("00");
            	mEtBtmcTag1.setText("00");
            	mEtBtmcTag2.setText("00");
            	mEtBtmcTag3.setText("00");
            	mEtBtmcTag4.setText("00");
            	mEtBtmcTag5.setText("00");
            	// The fields show "00" while the stored value becomes DEF_BTMAC, and it is saved
            	// at once.
            	MyApplication.mSettingBTMac= MyApplication.DEF_BTMAC;
            	MyApplication.savePhoneSetting(AboutSettingActivity.this);
        	}
        });
    	
    	btSetting.setOnClickListener (new View.OnClickListener()
        {
        	@Override
			public void onClick(View v) {
        		  
        		 String tag0=mEtBtmcTag0.getText().toString();
        		 String tag1=mEtBtmcTag1.getText().toString();
        		 String tag2=mEtBtmcTag2.getText().toString();
        		 String tag3=mEtBtmcTag3.getText().toString();
        		 String tag4=mEtBtmcTag4.getText().toString();
        		 String tag5=mEtBtmcTag5.getText().toString();
		         // Stops at the first invalid field, which has already shown its error toast, so
		         // nothing is stored or saved.
		         for (int i=0 ; i<6;i++)
		         {
		           	if (!isInputValid(i))
		        		{
		        			return;
		        		}
		         }
		         // Only length is checked, so any two characters are accepted; fields
		         // "12","34","56","78","9A","BC" give "12:34:56:78:9A:BC".
		         MyApplication.mSettingBTMac =tag0+":"+tag1+":"+tag2+":"+tag3+":"+tag4+":"+tag5;
	        	 MyApplication.savePhoneSetting(AboutSettingActivity.this);
		         Toast.makeText(mContext, "save ok", Toast.LENGTH_SHORT).show();
        	}
        });
    }
    
    /**
     * Maps an index from 0 to 5 to its field; an index above 5 or below 0 returns false without a
     * toast. Otherwise the text must be exactly two characters: "A" or "ABC" in field 3 fails with
     * "tag 3 input error".
     */
    boolean isInputValid (int tag)
	{
    	if (tag>5){
    		return false;
    	}
    	EditText et= null;
    	if (tag==0) et=mEtBtmcTag0; else if (tag==1) et=mEtBtmcTag1 ; else if (tag==2) et=mEtBtmcTag2; else if (tag==3) et=mEtBtmcTag3;
    	else if (tag==4) et=mEtBtmcTag4; else if (tag==5) et=mEtBtmcTag5;
    	
    	if (et==null)
    	{
    		return false;
    	}
    	if (et.getText().toString().length()!=2)
    	{
    		Toast.makeText(mContext, "tag "+tag+" input error", Toast.LENGTH_LONG).show();
	    	return false;
    	}
	   	return true;	
	}
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports a screen view on every resume, including returns from the confirmation toasts'
        // host screen after backgrounding.
        Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
        t.setScreenName("Mobile_About_Setting");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}

/*
 * Presents an about submenu whose four entries each send an analytics "clicked" event with their
 * own action name and then start a separate activity. A checkbox is bound to the static
 * MyApplication.mbConnectBTByHu flag, saving it through savePhoneSetting on every click, but it is
 * hidden once set up. onResume reports a screen view each time the screen comes to the foreground.
 */
package com.teltario.f2carmode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutActivity extends F2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Each entry follows the same order: send the event first, then start the target activity,
        // so the click is recorded before navigation.
        findViewById(R.id.about_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracker is fetched from the application on every click rather than kept in a
                // field.
                Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("clicked")
                        .setAction("Mobile_About_Tutorial")
                        .build());

                Intent intent = new Intent(AboutActivity.this,
                        TutorialActivity.class);
                startActivity(intent);

            }
        });

        findViewById(R.id.about_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("clicked")
                        .setAction("Mobile_About_Version")
                        .build());
                Intent intent = new Intent(AboutActivity.this,
                        AboutVersionActivity.class);
                startActivity(intent);

            }
        });

        findViewById(R.id.about_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("clicked")
                        .setAction("Mobile_About_Setting")
                        .build());
                Intent intent = new Intent(AboutActivity.this,
                        AboutSettingActivity.class);
                startActivity(intent);

            }
        });

        findViewById(R.id.about_legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("clicked")
                        .setAction("Mobile_About_Legal")
                        .build());

                Intent intent = new Intent(AboutActivity.this,
                        LegalActivity.class);
                startActivity(intent);

            }
        });
        
        CheckBox cbConnectByHU=(CheckBox)findViewById(R.id.cbConnectByHU);
		// Reflects the current static value when the screen is created; later changes elsewhere
		// are not picked up until it is recreated.
		cbConnectByHU.setChecked(MyApplication.mbConnectBTByHu);
		cbConnectByHU.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
				public void onClick(View v) 
				{
					CheckBox cbConnectByHU = (CheckBox) v;
			        // The static flag is updated first so savePhoneSetting persists the new value.
			        MyApplication.mbConnectBTByHu = cbConnectByHU.isChecked();
	                MyApplication.savePhoneSetting(AboutActivity.this);		
				}
		});
		// Hidden after being initialized and wired, so while it stays GONE the flag cannot be
		// changed from this screen.
		cbConnectByHU.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from any of the submenus reports this screen again.
        Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
        t.setScreenName("Mobile_About_Submenu");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}

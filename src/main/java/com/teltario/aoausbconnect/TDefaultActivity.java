/*
 * A plain activity whose only work is setting the activity_tdefault layout from the imported R
 * class as its content view.
 */
package com.teltario.aoausbconnect;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.teltario.f2carmode.R;

public class TDefaultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tdefault);
    }
}

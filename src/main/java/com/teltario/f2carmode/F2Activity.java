package com.teltario.f2carmode;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the f2carmode screens.
 */
public class F2Activity extends AppCompatActivity {
}

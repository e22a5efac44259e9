package com.fensaro.coop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's launcher: its layout holds the Load Profile, Customer SIM Sales and SIM Details
 * fragments.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

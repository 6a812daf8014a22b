package com.melvovio.app;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's screen hosts (TCActivity). */
public class BaseActivity extends AppCompatActivity {
}

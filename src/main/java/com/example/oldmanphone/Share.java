package com.example.oldmanphone;

import android.app.Activity;

//skeleton: filled by the settings issue
public class Share extends Activity {
}

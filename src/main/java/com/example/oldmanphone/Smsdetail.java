package com.example.oldmanphone;

import android.app.Activity;

//skeleton: filled by the SMS issue
public class Smsdetail extends Activity {
}

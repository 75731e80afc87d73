package com.example.oldmanphone;

import android.app.Activity;

//skeleton: filled by the phone issue
public class Selphoto extends Activity {
}

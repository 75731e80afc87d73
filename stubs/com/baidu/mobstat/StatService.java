// Stand-in for Baidu's statistics SDK: starting it records nothing and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void start(Context context) {
    }
}

// Stand-in for the iFlytek speech SDK, which can't be had here: creating the utility does nothing.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private SpeechUtility() {
    }

    /**
     * params is ignored, unlike the iFlytek SDK, which reads the app id from it.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}

package com.velvoto.game.basketball2.dataAny;

import android.util.Log;

import com.velvoto.game.IDataAnalysis;

public class TalkingData implements IDataAnalysis {

    private String TAG = "TalkingData";

    /**
     * Records the account in the log under TAG.
     */
    @Override
    public void anylysis(String account) {
        Log.d(TAG, "account:" + account);
    }
}

package com.velvoto.game.basketball2.dataAny;

import com.velvoto.game.IDataAnalysis;

public class TalkingData implements IDataAnalysis {

    private String TAG = "TalkingData";

    /**
     * Accepts any string, including null, and ignores it without side effects.
     */
    @Override
    public void anylysis(String str) {
    }
}

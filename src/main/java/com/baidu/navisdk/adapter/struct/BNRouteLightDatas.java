/*
 * Plain mutable holder pairing a list of route light entries with an int field, both rendered as
 * text by toString.
 */
package com.baidu.navisdk.adapter.struct;

import java.util.List;

public class BNRouteLightDatas {
    public List<BNRouteLightInfo> lightInfos;
    public int curLightIdx;

    @Override
    public String toString() {
        // A null list prints as the text "null" instead of throwing.
        return "BNRouteLightDatas{lightInfos=" + (this.lightInfos == null ? "null" : this.lightInfos.toString()) + ", curLightIdx=" + this.curLightIdx + '}';
    }
}

/*
 * Plain mutable holder for one route link's attributes and its list of 3D positions, with a
 * toString that writes every field.
 */
package com.baidu.navisdk.adapter.struct;

import java.util.List;

public class BNRouteLinkInfo {
    public long linkId;
    public int level;
    public int ownerShip;
    public int length;
    public int speedLimit;
    public int type;
    public String roadName;
    public List<BNPos3D> posList;
    public double travelTime;

    @Override
    public String toString() {
        // posList is null-checked explicitly, while string concatenation already turns a null
        // roadName into "null", so neither null field makes this throw.
        return "BNRouteLinkInfo{linkId=" + this.linkId + ", level=" + this.level + ", ownerShip=" + this.ownerShip + ", length=" + this.length + ", speedLimit=" + this.speedLimit + ", type=" + this.type + ", roadName=" + this.roadName + ", posList=" + (this.posList == null ? "null" : this.posList.toString()) + ", travelTime=" + this.travelTime + '}';
    }
}

// Stand-in for the Baidu navigation SDK's vehicle passport interface.
package com.baidu.navisdk.api.plate.data;

import android.os.Bundle;

public interface VehiclePassportInfo {
    String getId();
    void setId(String value);
    String getPlate();
    void setPlate(String value);
    int getVehicleType();
    void setVehicleType(int value);
    long getRegisterDate();
    void setRegisterDate(long value);
    long getExpireDate();
    void setExpireDate(long value);
    int getStatus();
    void setStatus(int value);
    String getPassportTitle();
    void setPassportTitle(String value);
    int getCityId();
    void setCityId(int value);
    String getCityName();
    void setCityName(String value);
    String getInfoIds();
    void setInfoIds(String value);
    String getLimitRule();
    void setLimitRule(String value);
    int getStatusCode();
    String getStatusText();
    Bundle toBundle();
}

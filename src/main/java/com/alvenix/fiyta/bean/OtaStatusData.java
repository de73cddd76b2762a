package com.alvenix.fiyta.bean;

import java.io.Serializable;

/**
 * Stage of a watch firmware update, kept in PersonalData so that an update cut short resumes on
 * the next start. The stages run in order: NORMAL (no update), BLE (Bluetooth firmware being
 * written), MCU_BEGIN (main firmware about to start), MCU_ING (main firmware being written).
 */
public class OtaStatusData implements Serializable {
    public static final int NORMAL = 0;
    public static final int BLE = 1;
    public static final int MCU_BEGIN = 2;
    public static final int MCU_ING = 3;

    int status = NORMAL;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "OtaStatusData{" +
                "status=" + status +
                '}';
    }
}

/*
 * Copies one event Bundle from the service into public fields, one key per field. Absent numeric
 * keys become 0, except error, which becomes -1. The constructor does not fill serial and
 * firmware; ServiceHandler caches those from the same bundle instead.
 */
package com.brimedex.engine;

import android.os.Bundle;

public class BrimedexEvent {

    public float speed, headway;
    public int sli_primary_value, sli_secondry_value;
    public int fla;
    public int ldw;
    public int hw, hw_measurement;
    public int fcw;
    public int ped_dz, ped_fcw;
    public int sli_primary, sli_secondry, sli_supp;
    public int sli_primary_mode, sli_secondry_mode, sli_supp_mode;
    public int visibility;
    public String serial, firmware;
    public int volume;
    public int error;

    public BrimedexEvent(Bundle b) {
        this.speed = b.getFloat("speed", 0);
        this.headway = b.getFloat("headway", 0);
        this.sli_primary_value = b.getInt("sli_primary_value", 0);
        // Fields spelled "secondry" read keys spelled "secondary".
        this.sli_secondry_value = b.getInt("sli_secondary_value", 0);
        this.fla = b.getInt("fla", 0);
        this.ldw = b.getInt("ldw", 0);
        this.hw = b.getInt("hw", 0);
        this.hw_measurement = b.getInt("hw_measurement", 0);
        this.fcw = b.getInt("fcw", 0); // Foward Collision Warning
        this.ped_dz = b.getInt("ped_dz", 0); // pedestrian danger zone
        this.ped_fcw = b.getInt("ped_fcw", 0); // Pedestrian Forward Collision Warning
        this.sli_primary = b.getInt("sli_primary", 0);
        this.sli_secondry = b.getInt("sli_secondary", 0);
        // The one-argument getInt also returns 0 when the key is absent.
        this.sli_supp = b.getInt("sli_supp");
        this.sli_primary_mode = b.getInt("sli_primary_mode", 0);
        this.sli_secondry_mode = b.getInt("sli_secondary_mode", 0);
        this.sli_supp_mode = b.getInt("sli_supp_mode", 0);
        this.visibility = b.getInt("visibility", 0);
        this.volume = b.getInt("volume", 0);
        // With a default of -1, a missing error key stays distinct from an error value of 0.
        this.error = b.getInt("error", -1);

    }


}

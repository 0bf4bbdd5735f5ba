/*
 * Holds the same measurements as BrimedexEvent in a form that can cross process boundaries as a
 * Parcelable, and it is also marked Serializable. The public constructor sets every field to -100,
 * unlike the 0 that BrimedexEvent uses for absent keys. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order and with the same types: two floats, then
 * eighteen ints.
 */
package com.brimedex.engine;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ProtocolOutput implements Serializable,Parcelable{

    /**
     * Fixed so that Java serialization stays compatible while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public float speed,headway;
    public int sli_primary_value,sli_secondry_value;
    public int fla;
    public int ldw;
    public int hw,hw_measurement;
    public int fcw;
    public int ped_fcw,ped_dz;
    public int sli_primary,sli_secondry,sli_supp;
    public int sli_primary_mode,sli_secondry_mode,sli_supp_mode;
    public int visibility;
    public int volume;
    public int error;

    /**
     * Every field starts at -100, so a value never assigned can be told apart from a real 0.
     */
    public ProtocolOutput(){
        speed = -100;
        headway = -100;
        sli_primary_value= -100;
        sli_secondry_value = -100;
        fla = -100;
        ldw = -100;
        hw = -100;
        hw_measurement = -100;
        fcw = -100;
        ped_fcw = -100;
        ped_dz = -100;
        sli_primary = -100;
        sli_secondry = -100;
        sli_supp = -100;
        sli_primary_mode = -100;
        sli_secondry_mode = -100;
        sli_supp_mode = -100;
        visibility = -100;
        volume = -100;
        error = -100;
    }

    public static Bundle createBundle(ProtocolOutput outputData){

        Bundle bundle = new Bundle();
        return bundle;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {

        // The write order is the wire format; createFromParcel reads the values back positionally,
        // with no keys.
        out.writeFloat(speed);
        out.writeFloat(headway);
        out.writeInt(sli_primary_value);
        out.writeInt(sli_secondry_value);
        out.writeInt(fla);
        out.writeInt(ldw);
        out.writeInt(hw);
        out.writeInt(hw_measurement);
        out.writeInt(fcw);
        out.writeInt(ped_fcw);
        out.writeInt(ped_dz);
        out.writeInt(sli_primary);
        out.writeInt(sli_secondry);
        out.writeInt(sli_supp);
        out.writeInt(sli_primary_mode);
        out.writeInt(sli_secondry_mode);
        out.writeInt(sli_supp_mode);
        out.writeInt(visibility);
        out.writeInt(volume);
        out.writeInt(error);


    }

    /**
     * Android finds this factory by the field name CREATOR when it unparcels a ProtocolOutput.
     */
    public static final Parcelable.Creator<ProtocolOutput> CREATOR
            = new Parcelable.Creator<ProtocolOutput>() {
        public ProtocolOutput createFromParcel(Parcel in) {
            return new ProtocolOutput(in);
        }

        public ProtocolOutput[] newArray(int size) {
            return new ProtocolOutput[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. A field added, removed or reordered in one
     * method must change in the other at the same spot, or every later field would be read from
     * the wrong position.
     */
    private ProtocolOutput(Parcel in) {
        speed=in.readFloat();
        headway=in.readFloat();
        sli_primary_value=in.readInt();
        sli_secondry_value=in.readInt();
        fla=in.readInt();
        ldw=in.readInt();
        hw=in.readInt();
        hw_measurement=in.readInt();
        fcw=in.readInt();
        ped_fcw=in.readInt();
        ped_dz=in.readInt();
        sli_primary=in.readInt();
        sli_secondry=in.readInt();
        sli_supp=in.readInt();
        sli_primary_mode=in.readInt();
        sli_secondry_mode=in.readInt();
        sli_supp_mode=in.readInt();
        visibility=in.readInt();
        volume=in.readInt();
        error=in.readInt();
    }

}

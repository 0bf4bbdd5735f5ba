/*
 * Carries decoded channel values as public fields and passes them between components as a
 * Parcelable or through Java serialization. writeToParcel and the private Parcel constructor must
 * keep the same order and types, two floats then eighteen ints, or every later field is read into
 * the wrong place.
 */
package com.brimedex.medisplay.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ProtocolOutput implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	public float speed = (float) 0;

	/**
	 * Left unchanged when the channel 10 divisor is 0.
	 */
	public float headway = (float) 0;

	public int sli_primary_value = 0;
	public int sli_secondry_value = 0;
	public int fla = 0;
	public int ldw = 0;
	public int hw = 0;
	public int hw_measurement = 0;

	public int fcw = 0;
	public int ped_fcw = 0;
	public int ped_dz = 0;

	public int sli_primary = 0;
	public int sli_secondry = 0;
	public int sli_supp = 0;
	public int sli_primary_mode = 0;
	public int sli_secondry_mode = 0;
	public int sli_supp_mode = 0;
	public int visibility = 0;
	public int volume = 0;
	/**
	 * Set to -1 when the device reports no error, so 0 means no channel 13 group has been decoded
	 * into this object.
	 */
	public int error = 0;

	/**
	 * createFromParcel delegates to the private constructor, which must mirror writeToParcel.
	 */
	public static final Parcelable.Creator<ProtocolOutput> CREATOR =
			new Parcelable.Creator<ProtocolOutput> (){
				
			@Override
			public ProtocolOutput createFromParcel(Parcel source) {
				return new ProtocolOutput(source);
			}

			@Override
			public ProtocolOutput[] newArray(int size) {
				return new ProtocolOutput[size];
			}
			
	};
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(speed);
		dest.writeFloat(headway);
	    dest.writeInt(sli_primary_value);
	    dest.writeInt(sli_secondry_value);
	    dest.writeInt(fla);
	    dest.writeInt(ldw);
	    dest.writeInt(hw);
	    dest.writeInt(hw_measurement);
	    dest.writeInt(fcw);
	    dest.writeInt(ped_fcw);
	    dest.writeInt(ped_dz);
	    dest.writeInt(sli_primary);
	    dest.writeInt(sli_secondry);
	    dest.writeInt(sli_supp);
	    dest.writeInt(sli_primary_mode);
	    dest.writeInt(sli_secondry_mode);
	    dest.writeInt(sli_supp_mode);
	    dest.writeInt(visibility);
	    dest.writeInt(volume);
	    dest.writeInt(error);	    
	}
	
	private ProtocolOutput(Parcel in){
	    speed = in.readFloat();
	    headway = in.readFloat();
	    sli_primary_value = in.readInt();
	    sli_secondry_value = in.readInt();
	    fla = in.readInt();
	    ldw = in.readInt();
	    hw = in.readInt();
	    hw_measurement = in.readInt();
	    fcw = in.readInt();
	    ped_fcw = in.readInt();
	    ped_dz = in.readInt();
	    sli_primary = in.readInt();
	    sli_secondry = in.readInt();
	    sli_supp = in.readInt();
	    sli_primary_mode = in.readInt();
	    sli_secondry_mode = in.readInt();
	    sli_supp_mode = in.readInt();
	    visibility = in.readInt();
	    volume = in.readInt();
	    error = in.readInt();

	}

	/**
	 * Leaves every field at 0, the state before any channel data is decoded.
	 */
	public ProtocolOutput () {
	}
}

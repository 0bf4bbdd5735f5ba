package com.brimedex.medisplay.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brimedex.medisplay.srv.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolSettings {
	
	public static final int CHANNELS_COUNT=7;
	
	private float ticks [][];
	private float values [];
	private int factors [];
	private int tickSizes [];
	private boolean changed[];

	private static final int MAX_MSG_SIZE = 16*1024;
	private static final int REQUEST_CONFIG_FILE_TIMEOUT = 30000;
	
	private static final int TAG_OPEN_CLOSE = 0x7E;
	private static final int TAG_BITSTUFF = 0x7D;
	private static final int TAG_BITSTUFF_AND = 0x20;
	private static final int TAG_ANDROID_PROTOCOL = 0xC0;
	private static final int TAG_ANDROID_APPID = 0xAD;
	private static final String SLI_KILOMETERS = " Kilometers";
	private static final String SLI_MILES = " Miles ";	// note space at end of the string...
	public static final String SIGN_STYLE_KEY = "sign_style";
	
	private static boolean destuffNext;
	private static int ibuffer[] = new int[MAX_MSG_SIZE];
	private static int bufferSize;
	private static boolean isInMessage;
	private static int mfLeft;
	private static int lastOpen;
	private static boolean isKph = true;
	/* Signs style defines the specific style that the signs will be displayed as */
	private static int signsStyle = 0;
	private static Constants.MeasurementUnits mSpeedUnits = Constants.MeasurementUnits.NO_SET_UNITS;

	public ProtocolSettings() {
		
		ticks = new float[CHANNELS_COUNT][0];
		values = new float[CHANNELS_COUNT];
		factors = new int[CHANNELS_COUNT];
		tickSizes = new int[CHANNELS_COUNT];
		changed = new boolean[CHANNELS_COUNT];
	}
	
	public void clearChanged() {
		for(int i=0;i<changed.length;i++)
			changed[i]=false;
	}
	
	public boolean setTicks(int setting, float ticks[]) {
		if (setting >= tickSizes.length)
			return false;
		this.ticks[setting] = ticks;
		tickSizes[setting] = ticks.length;
		return true;
	}
	
	public float[] getTicks(int setting) {
		return ticks[setting];

	}
	
	public void setIsKph(boolean val) {
		if(val) {
			mSpeedUnits = Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS;
		}else {
			mSpeedUnits = Constants.MeasurementUnits.MILES_MEASUREMENT_UNITS;
		}
	}
	
	public static synchronized void setSignsStyle(int val) {
			if (signsStyle != val) {
				signsStyle = val;
			}
	}

	public static int getSignsStyle() {
		return signsStyle;
	}
	

	public boolean setFromUser(int setting, float val) {
		if (val==-1)
			return false;
		changed[setting]=true;
		values[setting]=val;
		return true;
	}
	
	public float get(int setting) {
		return values[setting];
	}
	
	public String[] ticks2string(int setting) {
		String[] strTicks = new String[ticks[setting].length];
		for (int i=0;i<strTicks.length;i++)
			strTicks[i]=value2string(setting,ticks[setting][i]);
		return strTicks;
	}
	
	public String value2string(int setting,float value) {
		String s=""; 
		switch(setting) {
		case 0:
			if(value==0)
				s="Mute";
			else
				s=""+(int)value;
			break;
		case 1:
			s=(""+value).substring(0, 3);
			s+=" Sec";
			break;
		case 2:
		case 3:
			if(value==0)
				s="Off";
			else if(value==1)
				s="Low Sensitivity";
			else if(value==2)
				s="High Sensitivity";
			else
				s=""+value;
			break;
		case 4: // Speed Warning Offset
			s="";
			if (value==0) {
				s="Off";
				break;
			}
			
			String units = "";
			if (mSpeedUnits == Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS) {
				units=SLI_KILOMETERS;
			}
			else {
				units=SLI_MILES;
			}
			
			if (value == 5) {
				s="At Speed Limit";
				break;
			}
			if (value > 5) {
				s=String.format("%.0f ", (value-5));
				s+=units + " above limit ";
			}
			break;
		case 5:
			if(value==0)
				s="Off";
			else if(value==1)
				s="On";
			else
				s=""+value;
			break;
		case 6:
			s=(""+value).substring(0, 3);
			s+=" Meters";
        break;
		default:
			s=""+value;
		}
		return s;
		
	}
	
	public boolean setFromSystem(int setting,int v,int factor) {
		factors[setting]=factor;
		values[setting]=(float)v/factor;
		return true;
	}
	
	public int getFactor(int setting) {
		return factors[setting];
	}
	
	public int getFactored(int setting) {
		return (int) (values[setting]*factors[setting]);
	}
	
	public int getChangedCount() { 
		int c=0;
		for(int i=0;i<changed.length;i++)
			if (changed[i])
				c++;
		return c;
	}
	
	public boolean isChanged(int setting) {
		return changed[setting];
	}
	
	private static MEUTPData parseByte(int b) {
		MEUTPData reply=null;
		boolean inMFSequence=false;
		
		if (mfLeft>0 && bufferSize>2 && ibuffer[bufferSize-1]==TAG_OPEN_CLOSE)
			inMFSequence=true;

		if (TAG_OPEN_CLOSE == b) {
			if (isInMessage) {
				isInMessage = false;
				// we're getting TAG_OPEN_CLOSE TAG_OPEN_CLOSE sequence
				if (bufferSize > 0 && ibuffer[bufferSize-1]==TAG_OPEN_CLOSE) {
					isInMessage = true;
					return reply;
				} else {
					// Validation
					ibuffer[bufferSize++] = b;
					if (!inMFSequence && !validateOnRead()) {
						throw new RuntimeException("Validation failed on messsage: " + ibuffer);
					}
					if (mfLeft <= 0) {
						reply = buffer2mesp();
						bufferSize = 0;
					}
				}
			} else {
				isInMessage = true;
				lastOpen = bufferSize;
			}
		}
		if (isInMessage) {
			ibuffer[bufferSize++] = b;
			handleSkips();
			handleMF();
		}
		return reply;
	}
	
	private static void handleMF() {
		if (bufferSize-lastOpen==8 && (ibuffer[lastOpen+1]&0xF) == 8) {
			long nfn = 
					ibuffer[lastOpen+3]<<24 |
					ibuffer[lastOpen+4]<<16 |
					ibuffer[lastOpen+5]<<8 |
					ibuffer[lastOpen+6];
			if ((nfn & (~(Integer.MAX_VALUE))) != 0) {
				mfLeft = (int) (nfn&Integer.MAX_VALUE);
			} else {
				if (mfLeft-1 != nfn) {
					throw new RuntimeException("Unexpected MESP message (MF verification failed)!");
				}
				mfLeft--;
			}
		}
	}

	private static void handleSkips() {
		/* android protocol tag */
		if (bufferSize-lastOpen==3 && ibuffer[lastOpen+1]==TAG_ANDROID_PROTOCOL && ibuffer[lastOpen+2]==TAG_ANDROID_APPID) {
			bufferSize = lastOpen;
			isInMessage = false;
		}
	}

	
	private static MEUTPData buffer2mesp() {
		MEUTPData mesp = new MEUTPData();
		int ignore=0;
		for (int i=0;i<bufferSize;i++) {
			if (i<bufferSize-1 && ibuffer[i+1]==TAG_OPEN_CLOSE) {
				continue;
			}
			if (ibuffer[i]==TAG_OPEN_CLOSE) {
				if ((ibuffer[1]&0xF) == 8) {
					ignore=7;
				} else {
					ignore=3;
				}
			}
			if (ignore>0) {
				if (ibuffer[i]!=TAG_BITSTUFF) {
					ignore--;
				}
				continue;
			}
			int v = destuffOnFly(ibuffer[i]);
			if (-1!=v) {
				mesp.add(v);
			}
		}
		if (!mesp.isMESP()) {
			mesp=null;
		}
		return mesp;
	}
	
	private static int destuffOnFly(int value) {
		if (destuffNext) {
			destuffNext = false;
			return value^TAG_BITSTUFF_AND;
		} else {
			if (value == TAG_BITSTUFF) {
				destuffNext=true;
				value = -1;
			} else {
				destuffNext=false;
			}
		}
		return value;
	}
	
	public static int fcs_calc_stuffed(int ibuffer[], int start, int end){
		    int index, destuffedFCS,FCS;
		    boolean destuffedNext = false;
		    destuffedFCS=0;
		    
		    for (index=start; index<end; index++)
		    {
		    	if (destuffedNext) {
		    		destuffedNext=false;
		    		destuffedFCS += (ibuffer[index]^TAG_BITSTUFF_AND);
		    	} else {
		    		if (ibuffer[index] == TAG_BITSTUFF) {
		    			destuffedNext=true;
		    		} else {
		    			destuffedFCS += ibuffer[index];
		    		}
		    	}
		    }//for
		    
		    destuffedFCS = ~destuffedFCS & 0xFF;
		    FCS=destuffedFCS;
		    
		    if(destuffedFCS==TAG_OPEN_CLOSE)
		    {
		        FCS=0x5E;
		    }
		    else if (destuffedFCS==TAG_BITSTUFF)
		    {
		        FCS=0x5D;
		    }
 
		    return FCS;
		
	}	
	
	private static boolean validateOnRead() {
		boolean result=false;
		if (bufferSize<2) {
			return result;
		}
		int iFCS, messageFCS;
		iFCS = fcs_calc_stuffed(ibuffer, lastOpen + 1, bufferSize - 2);
		messageFCS = ibuffer[bufferSize - 2];
		if (iFCS == messageFCS) {
			result=true;
		}
		return result;
	}

	/**
	 * Read config file from brimedex system. This function requests the ini file
	 * from the system and sets the speed units and the signs style from it.
	 * Note that if we failed we assume that we didn't receive any message 
	 * (even though we might have received part of the ini)
	 * @param out the output stream to write the get request to
	 * @param in the input stream to read the ini file from
	 * @param isAndroid if true, the signs style is taken from the shared preferences instead
	 * @param context used to access the shared preferences
	 * @return 0 on success, -1 on failure or timeout.
	 * if speed unit string is not in the ini, the default setting is km/h
	 * @throws IOException 
	 */
	public static int readFileFromBrimedexSystem(int signs_style, OutputStream out, InputStream in, boolean isAndroid, Context context) throws IOException{

		if (!isAndroid) {
			// request for the configuration file
			byte buff[] = {
					TAG_OPEN_CLOSE, 0x40, 0x03, 0x5E, 0x03, 0x02, 0x01,
					0x41, 0x4D, 0x5F, 0x41, 0x57, 0x53, 0x5F, 0x53, 0x45, 0x54, 0x55, 0x50, 0x2E, 0x43, 0x4F, 0x4E, 0x46,
					0x00, 0x3C, TAG_OPEN_CLOSE};
			out.write(buff);
			
			//Now reading reply from MEUTP module

			MEUTPData reply=null;
			long timeout = REQUEST_CONFIG_FILE_TIMEOUT;
	        
			long started = System.currentTimeMillis();
			bufferSize=0;
			while (true) {
				
				if (reply != null) {
					//Got reply
					String strData = new String(reply.getBytes());
					String result[] = strData.split("\n");
					boolean unitsFound = false;
					boolean signsStyleFound = false;
					
					/* The below is the extracted line in the ini file:
					 * 
					 * SLI_unit_Speed=kph
					 * 
					 * That we are looking to parse for speed units.
					 */
					String speedUnitsSign = "SLI_unit_Speed";
					
					/* The below is the extracted line in the ini file:
					 * 
					 * countryCode=1 
					 * 
					 * That we are looking to parse for the signs style.
					 */
					String signsStyleSign = "countryCode";
					for (String aRes : result) {
						if (aRes.startsWith(speedUnitsSign)) {
							String unitsInLine = aRes.split("=", 2)[1];
							if (unitsInLine.toLowerCase().contains("kph")) {
								mSpeedUnits = Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS;
								isKph = false;
							}else {
								mSpeedUnits = Constants.MeasurementUnits.MILES_MEASUREMENT_UNITS;
								isKph = false;
							}
							unitsFound = true;
						}
						else if (aRes.startsWith(signsStyleSign)) {
							if (aRes.split("=", 2)[1].trim().equals("1")) {
								signsStyle = 0;
							}else {
								signsStyle = 1;
							}
							signsStyleFound = true;
						}
					}
					if (!unitsFound) {
						mSpeedUnits = Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS;
						isKph = true;
					}
					if (!signsStyleFound)
					{
						signsStyle = 0;
					}
					setSpeedUnits(mSpeedUnits);
					setSignsStyle(signsStyle);
					reply.clear();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return 0;
				} else {
					//No reply
					try {
						// read only what has arrived, so the timeout below is checked while the unit is silent
						if (in.available() > 0) {
							reply = parseByte(in.read());
						}
						//Throw out replies whose second byte is 0xAB
						if (reply!=null) {
							if (reply.getBytes()[1]==(byte) 0xAB) {
								reply=null;
							}
						}
					} catch (RuntimeException e) {
						android.util.Log.e("BT_MANAGER_LOG",e.getMessage());
						return -1;
					}
					//check timeout
					if(timeout!=-1){
						long passed = System.currentTimeMillis()-started;
						if(passed>=timeout)
							return -1; // timed out waiting for reply 
					}
				}
			}		
		} else {
			SharedPreferences sharedPref = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
			int signsStyle = sharedPref.getInt(SIGN_STYLE_KEY, ProtocolSettings.getSignsStyle());
			ProtocolSettings.setSignsStyle(signsStyle);
			return 0;
		}
	}
	
	/**
	 * Determines whether the speed units are Kmh or Mph
	 * @return true if the units are in Kmh, else false
	 */
	public static boolean isKphSpeedUnits() {

		return isKph;
	}
	
	public static Constants.MeasurementUnits getSpeedUnits() {
		return mSpeedUnits;
	}
	
	public static void setSpeedUnits(Constants.MeasurementUnits pUnits) {
		mSpeedUnits = pUnits;
		if (pUnits == Constants.MeasurementUnits.MILES_MEASUREMENT_UNITS) {
			Log.i("SPEED_UNITS", "Speed Units set - MILES");
			isKph = false;
		}
		if (pUnits == Constants.MeasurementUnits.KPH_MEASUREMENT_UNITS) {
			Log.i("SPEED_UNITS", "Speed Units set - KPH");
			isKph = true;
		}
	}

}

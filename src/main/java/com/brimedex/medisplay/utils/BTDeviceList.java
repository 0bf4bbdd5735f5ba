/*
 * Declares an empty class with no fields or methods.
 */
package com.brimedex.medisplay.utils;

public class BTDeviceList {

}

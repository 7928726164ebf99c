/*
 * Holds the current call's phone number in one process-wide static field.
 */
package com.evlevio.voicecallidlite;

public class Global {

	public static String  phoneNumber = null;
	
	

}

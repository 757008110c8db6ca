package com.sylatro.usbandroidplayer;

public final class R {
	
	private R(){}
}

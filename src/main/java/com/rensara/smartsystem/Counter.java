/*
 * Holds a count and two timestamps; reset zeroes all three.
 */
package com.rensara.smartsystem;

public class Counter {
	int count = 0;
	long startTime = 0;
	long lastTime = 0;
	public void reset(){
		count = 0;
		startTime = 0;
		lastTime = 0;
	}
}

/*
 * Static helpers for integer arithmetic, a random source that hands out a few bits at a time,
 * conversion between strings and length-prefixed UTF bytes, and a short date-time label. The
 * random fields are shared by every call and created on the first request.
 */
package com.lanlatix.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class MiscUtils {
	
	private static Random random = null;
	private static int randomBits = 0;
	
	public static int halfAbsDiff(int n1, int n2) {
		
		// The shift halves and drops the remainder, so (7, 2) gives 5 >> 1 = 2.
		return Math.abs(n1 - n2) >> 1;
	}
 	
	public static int midpoint(int n1, int n2) {
		
		// An arithmetic shift rounds toward negative infinity, so (-3, 0) gives -2.
		return (n1 + n2) >> 1;
	}
	
	// Takes the lowest numBits bits from a cached random int, refilling it once the remaining bits are all zero.
	private static int nextRandomBits(int numBits) {
		
		int result;
		
        if (random == null) {
        	
        	random = new Random();
        	randomBits = random.nextInt();
        }
        
        if ((randomBits >>> numBits) == 0) {
        	
        	randomBits = random.nextInt();
        }
        
        // The mask is 2^numBits - 1, so numBits = 3 gives 7 and keeps the lowest three bits.
        result = randomBits & (intPow(2, numBits) - 1);
        randomBits >>>= numBits;
        
        return result;
	}
	
	public static int intPow(int base, int exponent) {
		
		int result = 1;
		
		// An exponent of zero or below returns 1.
		for (int i = exponent; i > 0; i--) {
			
			result *= base;
		}
		
		return result;
	}
	
	public static int randomUpTo(int numBits, int max) {
		
		// The result lies in 0..max; numBits = 4 and max = 9 turns 13 into 3.
		return nextRandomBits(numBits) % (max + 1);
	}
	
	public static byte[] toUtfBytes(String string) throws IOException {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		// writeUTF puts a two-byte length before the modified UTF-8 bytes, which readUTF in
		// fromUtfBytes expects.
		dos.writeUTF(string);
		
		return baos.toByteArray();
	}
	
	public static String fromUtfBytes(byte[] utfStringBytes) throws IOException {
		
		ByteArrayInputStream bais = new ByteArrayInputStream(utfStringBytes);
		DataInputStream dis = new DataInputStream(bais);
		
		return dis.readUTF();
	}
	
	public static String formatDateTime(long milliseconds) {
		
		String result = new String();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(milliseconds));
		
		// Calendar months start at zero.
		int month = calendar.get(Calendar.MONTH) + 1;
		String monthString = null;
		
		if (month < 10) {
			
			monthString = "0" + month;
		}
		
		else {
			
			monthString = "" + month;
		}
		
		int minute = calendar.get(Calendar.MINUTE);
		String minuteString = null;
		
		if (minute < 10) {
			
			minuteString = "0" + minute;
		}
		
		else {
			
			minuteString = "" + minute;
		}
		
		// Day and hour stay unpadded, giving for example "5.03 9:07" in the default time zone.
		result = calendar.get(Calendar.DAY_OF_MONTH) + "." + monthString + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + minuteString;
		
		return result;
	}
}

/*
 * Gives each thread its own AES/CFB Cipher with no padding, created on first use. A failure is
 * logged and returns null. The first creation clears the shared first-init flag and logs it.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import javax.crypto.Cipher;

class RijndaelCipherLocal extends ThreadLocal {

	protected synchronized Object initialValue() 
	{
		try {
			Cipher cipher =  Cipher.getInstance("AES/CFB/NoPadding");
			if(CipherState.firstInitPending)
			{
				CipherState.firstInitPending = false;
				Logger.info("Cipher initialized");
			}
			return cipher;
		} catch (Exception e) {
			Logger.error(e);
			return null;
		} 
	}
}

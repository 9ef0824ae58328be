/*
 * Encrypts a parameter string with the configured RSA public key, Base64-encodes the result and
 * URL-encodes that. Any failure is printed and the method returns null.
 */
package com.sellano.security;

import com.sellano.configure.Configure;
import com.sellano.util.Base64;

import java.net.URLEncoder;

public class RSAHttpParams
{
	public static String encryptParams(String stringParams)
	{
		String enstr = null;
		try
		{
			String encodedData = Base64.encode(RSA.encryptByPublicKey((stringParams).getBytes(),
					Configure.RSAPUBKEY));
			enstr = URLEncoder.encode(encodedData);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return enstr;
	}
}

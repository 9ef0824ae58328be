package com.sellano.security;

import com.sellano.util.Base64;

import java.net.URLEncoder;

public class RSAHttpParams
{
	/**
	 * Encrypts the parameter string with the embedded public key, Base64-encodes it, then
	 * URL-encodes it. Returns null if any step throws.
	 */
	public static String encryptParams(String stringParams)
	{
		String enstr = null;
		try
		{
			// getBytes() uses the platform default charset.
			String encodedData = Base64.encode(RSA.encryptByPublicKey((stringParams).getBytes(),
					"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCOkcw4azlRuFYBCy9zjs6Rg8lgxI/v8gL5i0O6FI8YN96vqAFFSHmNw+edhFWeoMN8AZD54xhYwK27LP54xFEEe/tTzk9Uv1lHm7S7p/rjWqskp+zkCuU4EiwLKbf8uVTRsdnci0ZXQagzIC488TSANRLs62a7cMQ3CIf60tFotQIDAQAB"));
			enstr = URLEncoder.encode(encodedData);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return enstr;
	}
}

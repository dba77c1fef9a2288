/*
 * Formats bytes as uppercase two-digit hex, each followed by a space: {0x0A, 0xFF} gives "0A FF ".
 * Null or empty input returns null.
 */
package cn.com.zalviza.core;

final class CustomTools
{
	public static String bytesToHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder("");
		if(data == null || data.length <= 0)
		{
			return null;
		}
		for(int i = 0; i < data.length; i++)
		{
			String hex = Integer.toHexString(data[i] & 0xFF);
			if(hex.length() < 2)
			{
				sb.append(0);
			}
			sb.append(hex);
			sb.append(" ");
		}
		return sb.toString().toUpperCase();
	}
}

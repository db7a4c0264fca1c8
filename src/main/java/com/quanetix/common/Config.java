/*
 * Looks up named settings for four sections (log, ekm, sdk, ekp), each cached in its own
 * concurrent map. getStr is the core: on a cache miss it reads the Windows registry when os.name
 * starts with "Windows", and otherwise merges the section's Unix config file into the cache. It
 * then stores the value found, or the caller's default. getBool and getInt parse getStr's text and
 * fall back to their default when it is empty or missing. An unknown section name makes getStr
 * throw IllegalArgumentException.
 */
package com.quanetix.common;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

public class Config {
	
	private final static class WindowsRegistryHandle
	{
		private final static int HKEY_CURRENT_USER = 0x80000001;
		private final static int HKEY_LOCAL_MACHINE = 0x80000002;
		private final static int REG_SUCCESS = 0;
		private final static int KEY_READ = 0x20019;		
		
		private static Preferences userRoot = Preferences.userRoot();
		private static Method regOpenKey = null;
		private static Method regCloseKey = null;
		private static Method regQueryValueEx = null;

		/**
		 * Looks up the registry helpers of the platform Preferences class by reflection. If they
		 * are absent, the fields stay null, later invocations throw inside the try blocks, and
		 * every lookup yields null.
		 */
		static
		{
			try
			{
				Class<? extends Preferences> userClass = userRoot.getClass();
				regOpenKey = userClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] { Integer.TYPE, byte[].class, Integer.TYPE });
				regOpenKey.setAccessible(true);
				regCloseKey = userClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] { Integer.TYPE });
				regCloseKey.setAccessible(true);
				regQueryValueEx = userClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { Integer.TYPE, byte[].class });
				regQueryValueEx.setAccessible(true);
			} catch(NoSuchMethodException e) {				
			}
		}

		/**
		 * Builds a NUL-terminated byte string by keeping the low 8 bits of each char, so only
		 * single-byte characters pass through unchanged.
		 */
		private static byte[] toCstr(
				String str) {

			byte[] result = new byte[str.length() + 1];
			for(int i = 0; i < str.length(); i++)
				result[i] = (byte)str.charAt(i);
			result[str.length()] = 0;
			return(result);
		}

		private static Integer open(
				int hkey,

				String key) {

			int[] handles = null;
			try
			{
				handles = (int[])regOpenKey.invoke(
						userRoot, new Object[] { hkey, toCstr(key),

						KEY_READ });
			}
			catch(Exception e)
			{
			}

			// The helper returns a pair: the handle at index 0 and a status code at index 1. The
			// handle is used only when the status is success.
			return((handles != null) && (handles[1] == REG_SUCCESS) ? handles[0] : null);
		}

		private static void close(
				Integer key) {

			try
			{
				regCloseKey.invoke(userRoot, new Object[] { key });
			}
			catch(Exception e)
			{
			}
		}

		private static String read(
				Integer key,
				String name) {

			try
			{
				byte[] valb = (byte[])regQueryValueEx.invoke(
						userRoot, new Object[] { key,
								toCstr(name) });

				// trim also strips the trailing NUL, because it removes every leading and trailing
				// char at or below a space.
				return((valb == null) || (valb.length == 0) ? null : (new String(valb, StandardCharsets.UTF_8))
						.trim());
			}
			catch(Exception e)
			{
				return(null);
			}
		}
		
		static String readStr(String part,String name) {
			String path = "SOFTWARE\\EvdeRex\\"+part;
			// current user first, then fall back to local machine.
			Integer user = open(HKEY_CURRENT_USER, path);
			if(user != null) {
				String v=read(user, name);
				close(user);
				if(v!=null)
					return v;
			}
			Integer m = open(HKEY_LOCAL_MACHINE, path);
			if(m==null)
				return null;
			String v=read(m, name);
			close(m);
			return v;
		}
		
	}
		
	public static boolean isWindows = System.getProperty("os.name").startsWith("Windows");

	public static boolean getBool(String part,String name,boolean defval) {
		String b=getStr(part,name);
		if(null==b || b.isEmpty())
			return defval;
		// Only "1" and, ignoring case, "true", "yes" and "on" count as true. Any other non-empty
		// text gives false, not the default.
		if(0==b.compareTo("1") ||
			0==b.compareToIgnoreCase("true") ||
			0==b.compareToIgnoreCase("yes") ||
			0==b.compareToIgnoreCase("on") )
			return true;
		return false;
	}

	public static boolean getBool(String part,String name) {
		return getBool(part,name,false);
	}
	
	public static int getInt(String part,String name,int defval) {
		String i=getStr(part,name);
		if(null==i || i.isEmpty())
			return defval;
		// Text that is not a decimal int, such as "12a", falls back to defval.
		try{
			return Integer.parseInt(i);
		}catch(Exception e) {
		}
		return defval;
	}
	
	public static int getInt(String part,String name) {
		return getInt(part,name,0);
	}

	public static String getStr(String part,String name,String defval) {
		ConcurrentHashMap<String,String> map = getMap(part);
		
		String v=map.get(name);
		
		if(null==v) {
			if(isWindows)
				v=WindowsRegistryHandle.readStr(part, name);
			else {
				readConfigUnix(part, map);
				v=map.get(name);
			}
			// The default is cached too, so a later call for the same name with a different
			// default still returns the first result.
			if(null==v)
				v=defval;
			map.put(name, v);
		}
		return v;
	}

	public static String getStr(String part,String name) {
		return getStr(part,name,"");
	}

	/**
	 * Caches are static and shared by all callers, and entries are never removed.
	 */
	private static ConcurrentHashMap<String,String> log=new ConcurrentHashMap<String,String>(),
									ekm=new ConcurrentHashMap<String,String>(),
									sdk=new ConcurrentHashMap<String,String>(),
									ekp=new ConcurrentHashMap<String,String>();

	private static ConcurrentHashMap<String,String> getMap(String part) {
		if(0==part.compareToIgnoreCase("log"))
			return log;
		if(0==part.compareToIgnoreCase("ekm"))
			return ekm;
		if(0==part.compareToIgnoreCase("sdk"))
			return sdk;
		if(0==part.compareToIgnoreCase("ekp"))
			return ekp;
		
		throw new IllegalArgumentException("Unsupported configuration "+part);
	}

	private static void readConfigUnix(String part, ConcurrentHashMap<String,String> map) {
		String path="/etc/ekm/client.conf";
		// Only the log section reads a different file. Every other section reads the shared client
		// file.
		if(0==part.compareToIgnoreCase("log"))
			path="/etc/dylog.conf";
		if(0==part.compareToIgnoreCase("ekp"))
			path="/etc/ekm/client.conf";
		map.putAll(readFile(path));
	}

	public static Map<String,String> readFile(String path) {
		HashMap<String,String> map=new HashMap<String,String>();
		try{
			Scanner input = new Scanner(new File(path));
	        while(input.hasNextLine()) {
	        	String line=input.nextLine();
	        	// Skips empty lines and lines whose first char sorts below 'A', such as those
	        	// starting with '#', a space or a digit.
	        	if(line.isEmpty() || line.charAt(0)<'A')
	        		continue;
				// Splits at the first '=', or at the first ':' if there is none, so "a=b:c" gives
				// name a and value "b:c".
				int equ=line.indexOf('=');
				if(equ<0)
					equ=line.indexOf(':');
				if(equ<0)
					continue;

				String name=line.substring(0, equ).trim();
				String value=line.substring(equ+1).trim();
				if(name.isEmpty() || value.isEmpty())
					continue;
				map.put(name,value);
			}
			input.close();
		}catch(Exception e) {
			
		}		
		return map;
	}
}

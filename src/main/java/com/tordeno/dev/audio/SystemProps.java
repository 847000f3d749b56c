/*
 * Reads integer system properties by reflection on the platform's android.os.SystemProperties
 * class, loaded through the class loader of the Context given to init.
 */
package com.tordeno.dev.audio;

import android.content.Context;

import java.lang.reflect.Method;

public final class SystemProps
{
	static Context context;

	public static void init( Context context) {
		SystemProps.context = context;
	}

	public static Integer getInt( String key)
	{
		Class c;
        Integer result = 0;
		// Before init, or on any reflection failure other than IllegalArgumentException, the
		// result stays 0.
		if (SystemProps.context != null)
		{
 			try
 			{
	            c = SystemProps.context.getClassLoader().loadClass( "android.os.SystemProperties");
	            Method m = c.getMethod("getInt", new Class[] { String.class, Integer.TYPE });
	            result = (Integer)m.invoke( c, key, 0);
 			}
 			catch ( IllegalArgumentException iae)
 			{
 				throw iae;
 			}
			catch ( Exception ignoredException)
			{
				// falls back to 0
			}
        }
        return result;
	}
}

/*
 * Small helpers for the platform name, file system roots and path joining.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

public final class PlatformUtils
{
	public static String getPlatform()
	{
		final String platform=System.getProperty("microedition.platform");
		// Falls back to "j2me" when the property is absent, otherwise lowercases it.
		return platform==null?"j2me":platform.toLowerCase();
	}




	public static boolean isFileRoot(final String string)
	{
		if(string==null)
			return false;
		final Enumeration enumeration=FileSystemRegistry.listRoots();
		while(enumeration.hasMoreElements()){
			final String rootString=(String)enumeration.nextElement();
			// True when the path ends with any registered file system root name.
			if(string.endsWith(rootString))
				return true;
		}
		return false;
	}




	public static String joinPath(final String part1, final String part2)
	{
		if (part1==null)
			return part2;
		else if (part1.endsWith("/"))
			return part1 + part2;
		// Puts one "/" between the parts unless part1 already ends with it; e.g. "root" and
		// "a.jpg" give "root/a.jpg".
		return part1 + "/" + part2;
	}

}

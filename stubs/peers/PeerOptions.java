/*
 * Stand-in peer support: command-line options of the stand-in peers ("--name value" pairs).
 */
package peers;

import java.util.HashMap;
import java.util.Map;

final class PeerOptions
{
	private PeerOptions()
	{
	}

	static Map<String, String> parse(String[] args)
	{
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].startsWith("--") && i + 1 < args.length)
				options.put(args[i], args[++i]);
			else
				throw new IllegalArgumentException("unexpected argument " + args[i]);
		}
		return options;
	}

	static String require(Map<String, String> options, String name)
	{
		String value = options.get(name);
		if (value == null)
			throw new IllegalArgumentException("missing " + name);
		return value;
	}
}

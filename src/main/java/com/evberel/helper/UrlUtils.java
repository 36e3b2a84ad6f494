package com.evberel.helper;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.webservice.WebService;

public class UrlUtils {
	public static String createUrlPreFromQueryParameters(final Uri data) {
		Bundle b = splitUri(data);
		String urlPre = b.getString("protocol") + "://" + b.getString("server") + b.getString("port") + CheckString.addSlash2Path(b.getString("path"));
		urlPre += "/WorkstepController.";
		return urlPre;
	}
	
	/**
	 * Splits the given uri into its containing elements (protocol, server name, port, path) and
	 * stores them as attributes of the returned bundle.
	 * @param data The uri of for example an opened link.
	 * @return The separated elements stored in a bundle.
	 */
	public static Bundle splitUri(final Uri data)
	{
		String protocol = data.getScheme();		
		// Ein uebergebener Protokoll-Parameter hat Vorrang; beim Significant-Scheme
		// wird immer der Protokoll-Parameter benutzt.
		final String protocolParam = data.getQueryParameter("protocol");
		// A "protocol" query parameter overrides the URI scheme. With the Significant scheme it is
		// taken even when absent, leaving null for the "http" default below.
		if ((protocol != null && protocol.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme)) || protocolParam != null)
			protocol = protocolParam;
		
		String server = data.getQueryParameter("server");
		if(server == null)
		{
			// A host such as "https.name" carries the protocol as its prefix. The prefix is
			// stripped, and the protocol it names wins over the scheme and the parameter.
			server = data.getHost();
			// Auf den Fall vorbereitet sein, dass das Protokoll an den Host gehaengt ist
			if(server.startsWith("http.")) 
			{
				server = server.replaceFirst("http.", "");
				protocol = "http";
			}
			else if(server.startsWith("https.")) 
			{
				server = server.replaceFirst("https.", "");
				protocol = "https";
			}
		}
		
		// Wenn wir hier kein Protocol bekommen haben, dann nehmen wir das Standard-Protokoll:
		if (protocol == null)
			protocol = "http";
		
		int portNumber;
		
		try
		{
			// A missing "port" makes valueOf throw, so the URI's own port is used. That port is -1
			// when none is given.
			portNumber = Integer.valueOf(data.getQueryParameter("port"));
		} 
		catch(Exception ex) 
		{
			SIGNificantLog.w("Significant", "createUrlPreFromQueryParameters: Konnte URL_KEY_PORT nicht auslesen.", ex);
			portNumber = data.getPort();
		}

		// Falls keine Portnummer angegeben ist, bleibt der Port-Teil leer
		
		String port = "";
		// Zero or -1 leaves the port part empty. "portnumber" still stores the raw value.
		if (portNumber > 0)
			port = ":" + portNumber;

		// Wenn 'path' in den Aufrufparametern ist, ist das Vorrang - wir
		// ignorieren dann einen Pfad, der Teil der Aufruf-URL war!
		String path = data.getQueryParameter("path");
		// Only the "path" query parameter counts. Blank values become "".
		if (path == null || TextUtils.isEmpty(path.trim()))
			path = "";

		final String folderName = data.getQueryParameter("FolderName");

		final Bundle b = new Bundle();

		b.putString("server", server);
		b.putString("path", path);
		b.putString("port", port);
		b.putInt("portnumber", portNumber);
		b.putString("protocol", protocol);
		b.putString("FolderName", folderName);
		return b;
	}

	/**
	 * Extracts the server URL from the passed URL. The passed URL must
	 * be http(s), containing a protocol and an URL.
	 * Supported scenarios are:
	 * * test.example
	 * * test.example:8080
	 * * test.example/Path
	 * * test.example:8080/Path
	 */
	public static String getServerFromURL(final String passedUrl)
	{
		StringBuilder urlBuilder = new StringBuilder(passedUrl.trim());
		
		// Check if we have a protocol separator
		int indexOfProtocol = urlBuilder.indexOf(WebService.PROTOCOL_SEPARATOR);
		
		// Check if we have a port for a splitter
		int indexOfPort = urlBuilder.indexOf(":", indexOfProtocol + WebService.PROTOCOL_SEPARATOR.length());
		
		// If we don't have a port but a path, we have to use the path as splitter
		if (indexOfPort < 0)
			indexOfPort = urlBuilder.indexOf("/", indexOfProtocol + WebService.PROTOCOL_SEPARATOR.length());
		
		// Neither port nor path: the server runs to the end
		if (indexOfPort < 0)
			indexOfPort = urlBuilder.length();
		
		// Now extract the URL.
		return urlBuilder.substring(indexOfProtocol + WebService.PROTOCOL_SEPARATOR.length(), indexOfPort);
	}
}

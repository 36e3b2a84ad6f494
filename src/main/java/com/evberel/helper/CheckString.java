package com.evberel.helper;

import android.os.Bundle;
import android.text.TextUtils;

import org.jdom2.Verifier;

public final class CheckString {

	/**
	 * The hyphen is last so it is literal. Any character outside the listed letters, umlauts,
	 * digits, space, '.', '_' and '-' matches.
	 */
	private static final String regex4InvalidFilenameChars = "[^A-Z a-z0-9._äöüÄÖÜ-]";

	/**
	 * Entfernt ungültige Dateinamenzeichen aus dem String; bleibt nichts übrig, wird der default-String verwendet.
	 * 
	 * @param invalidFilename
	 * @return String mit einem validen Dateinamen.
	 */
	public static String replaceInvalidFilenameString(final String invalidFilename) {
		// Example: "a/b:c.pdf" becomes "abc.pdf". The fallback applies only when characters were
		// removed, so an input that is already empty comes back unchanged. A null input throws
		// NullPointerException.
		String tempString = invalidFilename;

		if (tempString.matches(".*" + regex4InvalidFilenameChars + ".*")) {
			tempString = tempString.replaceAll(regex4InvalidFilenameChars, "");
			if (tempString == null || tempString.equals("")) {
				tempString = "document.pdf";
			}
		}

		return tempString;
	}

	/**
	 * Überprüft, ob die Zeichenkette einen Dateinamen beinhaltet, der nicht gespeichert werden kann, weil er
	 * z.B.: durch ein false vom Webservice generiert wurde oder null ist oder "RAW"
	 * 
	 * @param retVal - String, in welchem ein Dateiname vermutet wird
	 * @return false - Zeichenkette hält einen Dateinamen und kann benutzt werden.
	 */
	public static boolean check4UnusableAttachmentFilename(final String retVal) {
		// The comparison ignores case, and an empty string counts as usable.
		if (retVal == null || retVal.equalsIgnoreCase("false") || retVal.equalsIgnoreCase("RAW")) { return true; }
		return false;
	}

	/**
	 * Vergleicht die Serveradressen zweier Urls.
	 * 
	 * @param firstUrl - erste Url, deren Serveradresse mit zweiter Url verglichen werden soll
	 * @param secondUrl - zweite Url, deren Serveradresse mit erster Url verglichen werden soll
	 * @return true wenn ja - sonst false
	 */
	public static boolean compareServerFromUrls(String firstUrl, String secondUrl) {
		boolean retVal = false;

		if (firstUrl == null || secondUrl == null) { return false; }

		String stringParts1[] = firstUrl.split(":");
		String stringParts2[] = secondUrl.split(":");
		// Urlname wurde gesplittet. nun die einzelnen Teile genauer betrachten
		String serverFromString1 = null;
		String serverFromString2 = null;

		if (stringParts1.length > 1) {
			String stringPartUrl[] = stringParts1[1].split("/");
			if (stringPartUrl.length > 2) {
				// Server aktuelle Url
				serverFromString1 = stringPartUrl[2];
			}
		}
		if (stringParts2.length > 1) {
			String stringPartUrl[] = stringParts2[1].split("/");
			if (stringPartUrl.length > 2) {
				// Server alte Url
				serverFromString2 = stringPartUrl[2];
			}
		}

		if ((serverFromString2 != null) && !serverFromString2.equalsIgnoreCase("") && (serverFromString1 != null)
				&& !serverFromString1.equalsIgnoreCase("")) {
			if (serverFromString2.equalsIgnoreCase(serverFromString1)) {
				retVal = true;
			}
		}
		// ===Ende Ueberpruefung
		return retVal;
	}

	/**
	 * Pads with dots: "ab" with a minimum of 4 becomes "ab..". A minimum of zero or less returns
	 * str unchanged.
	 */
	public static String check4MinimumLength(final String str, final int minimumLength) {
		String rc;

		if (str == null) {
			rc = null;
		}
		else if (str.length() >= minimumLength) {
			rc = str;
		}
		else {
			StringBuilder tmp = new StringBuilder(str);
			while (tmp.length() < minimumLength) {
				tmp.append(".");
			}

			rc = tmp.toString();
		}

		return rc;
	}

	/**
	 * created beginning of URL-Strings from parameters
	 * @param protocol				in upper or lover case, defaults to: http
	 * @param hostName				mandatory string - if empty nothing will be returned = null
	 * @param hostPort				integer value - only appended when greater than 0
	 * @param hostFolder			a leading slash is added when missing
	 * @return rc					when hostname isn't set, so null is returned
	 */
	public static String createUrlPre(String protocol, String hostName, final int hostPort, String hostFolder) {
		String rc = null;

		if (hostName == null || hostName.equals("")) {
			return rc;
		}

		protocol = (protocol == null || protocol.length() == 0) ? "http" : protocol;
		hostFolder = hostFolder == null ? "" : hostFolder;

		rc = protocol + "://" + hostName + (hostPort > 0 ? ":" + String.valueOf(hostPort) : "") + CheckString.addSlash2Path(hostFolder) + "/" + "WorkstepController.";
		return rc;
	}

	/**
	 * Splits the url prefix into protocol, server, port and path.
	 * 
	 * @param urlPre
	 * @param defaultUrlPre used for the parts missing in urlPre
	 */
	public static Bundle splitUrlPre(final String urlPre, final String defaultUrlPre) {
		Bundle b = null;

		if (urlPre == null) { return b; }

		String splitted_url[] = urlPre.split("/");
		String splitted_defaultUrlPre[] = defaultUrlPre.split("/");

		/*
		 * 1. Protokoll 2. server 3. port 3.I Subserverordner 4. endung
		 */

		String protocol = splitted_url.length > 0 ? splitted_url[0] : splitted_defaultUrlPre[0];
		// second splitting: remove all ":" (port)
		protocol = protocol.split(":")[0];

		String server, port;
		if (splitted_url.length > 2) {
			String splitted_server[] = splitted_url[2].split(":");

			if (splitted_server.length > 0) {
				server = splitted_server[0];
				port = splitted_server.length > 1 ? splitted_server[1] : "";
			} else {
				server = splitted_defaultUrlPre[2];
				port = "";
			}
		} else {
			server = splitted_defaultUrlPre[2];
			port = "";
		}

		String path = "";
		if (splitted_url.length > 4) {
			path = splitted_url[3];
		} else if (splitted_url.length > 0){
			// path stays empty
		} else if (splitted_defaultUrlPre.length > 3) {
			path = splitted_defaultUrlPre[3];
		}

		b = new Bundle();

		b.putString("path", path);
		b.putString("server", server);
		b.putString("port", port);
		b.putString("protocol", protocol);

		return b;
	}

	/**
	 * Replaces characters that are not valid XML 1.0 characters with spaces.
	 * @param xmlContentString
	 * @return
	 */
	public static String check4XMLCharacters(String xmlContentString)
	{
		//all ok:
		if (Verifier.checkCharacterData(xmlContentString) == null) { return xmlContentString; }

		String foundString;
		char deleteString[];

		// Each invalid char becomes one space, so the length and indices stay the same.
		deleteString = xmlContentString.toCharArray();
		
		for(int i=0; i<deleteString.length; i++){
			
			if (Character.isHighSurrogate(deleteString[i]) && i + 1 < deleteString.length
					&& Character.isLowSurrogate(deleteString[i + 1])
					&& Verifier.isXMLCharacter(Character.toCodePoint(deleteString[i], deleteString[i + 1]))) {
				i++;
				continue;
			}
			if (!Verifier.isXMLCharacter(deleteString[i])){
				SIGNificantLog.w("Significant", "invalid XML character "+deleteString[i]+" gefunden!");
				deleteString[i] = ' ';
			}
		}
		foundString = String.valueOf(deleteString);
		
		return foundString;
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	public static boolean isNullOrEmptyOrOnlyWhiteSpace(String str) {
		// trim strips every char up to U+0020, so control characters count as whitespace too.
		return str == null || str.trim().length() == 0;
	}

	public static String addSlash2Path(final String relativePath) {
		String rc = relativePath;

		// "docs" becomes "/docs"; null, empty and already rooted paths come back unchanged.
		if (relativePath != null && !TextUtils.isEmpty(relativePath) && !relativePath.equals("/") && !relativePath.startsWith("/")) {
			rc = "/" + relativePath;
		}

		return rc;
	}
}

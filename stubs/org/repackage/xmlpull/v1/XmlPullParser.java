/*
 * Stand-in for the renamed XmlPull API that the app's kSOAP2 copy ships (org.repackage.xmlpull.v1).
 * kSOAP2 is not served by any registry; this is the project's own thin layer over the served
 * org.xmlpull.v1 API (net.sf.kxml:kxml2), adding nothing to it.
 */
package org.repackage.xmlpull.v1;

/** The pull parser handed to a Marshal: the org.xmlpull.v1 parser under the renamed package. */
public interface XmlPullParser extends org.xmlpull.v1.XmlPullParser {
}

/*
 * Global mutable state shared across the app: the web service and session, request headers, intent
 * and offline flags, session id, long-press position and date-format settings. init() puts every
 * field it touches back to the same value as its declaration.
 */
package com.evberel.helper;

import android.text.SpannableString;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.productusage.HypothesisIdFactory;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.webservice.WebService;
import com.evberel.webservice.WebServiceSession;

import java.util.HashMap;
import java.util.SimpleTimeZone;

public class AppMembers {

  public static WebService sWebService = null;
  /**
   * init does not reset this map, so headers added here survive a reset.
   */
  public static HashMap<String, String> sRequestHeaderProperties = new HashMap<>();

  public static WebServiceCall sLastCall;

  public static TouchImageViewPager sDocumentView = null;

  public static boolean sOnActivityForResultCalled = false;
  public static boolean sIntentIsRunning = false;
  public static boolean sAuthSetFromMe = false;
  public static boolean sOnlySupportedSigTypes = true;
  public static boolean sWorkstepIconsVisibility = false;
  public static String sCustomQueryParams = null;
  public static String sUrlKeySignificantScheme = null;
  public static SpannableString sInfoGuide = null;
  public static boolean sFinishAfterIntentProcessed = false;
  /**
   * -1 on both coordinates marks that no long press has been recorded.
   */
  public static float sLongPressX = -1F;
  public static float sLongPressY = -1F;

  public static WebServiceResult sOfflineResult = null;
  public static boolean sIsOffline = true;
  public static String sSessionId = null;

  public static HypothesisIdFactory sHypothesisIdFactory = null;
  public static WebServiceSession sWebServiceSession = null;

  /**
   * -1 marks the creation date as not yet set.
   */
  public static long sProductCreationDate = -1;
  /**
   * Paired with the UTC zone below, this gives timestamps with milliseconds and no zone suffix.
   */
  public static String sSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  public static SimpleTimeZone sSimpleTimeZone = new SimpleTimeZone(0, "UTC");

  public static void init() {
    sWebService = null;
    sLastCall = null;

    sDocumentView = null;

    sOnActivityForResultCalled = false;
    sIntentIsRunning = false;
    sAuthSetFromMe = false;
    sOnlySupportedSigTypes = true;
    sWorkstepIconsVisibility = false;
    sCustomQueryParams = null;
    sUrlKeySignificantScheme = null;
    sInfoGuide = null;
    sFinishAfterIntentProcessed = false;
    sLongPressX = -1F;
    sLongPressY = -1F;

    sOfflineResult = null;
    sIsOffline = true;
    sSessionId = null;

    sHypothesisIdFactory = null;
    sWebServiceSession = null;

    sProductCreationDate = -1;
    sSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    // A new zone object replaces the old one rather than resetting it.
    sSimpleTimeZone = new SimpleTimeZone(0, "UTC");
  }
}

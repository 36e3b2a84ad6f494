/*
 * Keeps a lazily created singleton whose AdvertisementScreens come from XML with a
 * SIGNificantControl root and an AdvertisementScreens child, read from a file, a string or an
 * element. Parsing runs file to string to element, and each step returns false on failure instead
 * of throwing. The screens are saved to and restored from a Bundle, or put into a retained map,
 * when the activity is recreated. The start methods show the default screen either as an activity
 * or as a single, reused dialog, while the end methods finish or dismiss them.
 */
package com.evberel.handler;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.kiosk.AdvertisementScreens;
import com.evberel.kiosk.ui.AdvertisementActivity;
import com.evberel.kiosk.ui.AdvertisementDialog;
import com.evberel.pdf.exceptions.ArgumentNullException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class KioskAdvertisementHandler
{
  /**
   * Created by sharedInstance on first use and cleared by onDestroy; each static entry point
   * recreates it when null, so screens parsed before onDestroy are gone.
   */
  private static KioskAdvertisementHandler sKioskAdvertisementHandler;

  /* XML root element name */
  static final String XmlRootNode = "SIGNificantControl";

  /**
   * Stays null until parsing or onCreateSavedInstanceState sets it; the start methods then pass
   * null into their overloads, which throw.
   */
  public AdvertisementScreens mAdvertisementScreens;

  /**
   * One dialog instance is kept across calls and dismissed without being cleared, so later shows
   * reuse it.
   */
  private static AdvertisementDialog sAdvertisementDialog = null;
  /**
   * While this is non-null, startAdvertisementModeActivity starts nothing, and
   * endAdvertisementModeActivity finishes it.
   */
  public static AdvertisementActivity sAdvertisementActivity = null;

  public static KioskAdvertisementHandler sharedInstance()
  {
    if(sKioskAdvertisementHandler == null)
    {
      sKioskAdvertisementHandler = new KioskAdvertisementHandler();
    }
    return sKioskAdvertisementHandler;
  }

  /**
   * Reads the whole file line by line, ending each line with the system line separator, then
   * parses the text. A null file is logged, and a null file or a read error returns false.
   */
  public static boolean getAdvertisementScreensFromFile(File file)
  {
    if(file == null)
    {
      SIGNificantLog.e("Significant", "getAdvertisementScreensFromFile, file is null!", null);
      return false;
    }
    StringBuilder contents = new StringBuilder();
    try
    {
      FileReader fr = new FileReader(file);
      BufferedReader br = null;
      try
      {
        br = new BufferedReader(fr);
        String line;
        while (( line = br.readLine()) != null )
        {
          contents.append( line );
          contents.append( System.getProperty("line.separator") );
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      finally
      {
        GeneralUtils.closeQuietly(fr);
        GeneralUtils.closeQuietly(br);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }

    return getAdvertisementScreensFromString(contents.toString());
  }

  /**
   * Any exception while parsing the XML or reading the screens returns false, leaving the earlier
   * screens in place.
   */
  public static boolean getAdvertisementScreensFromString(String advertisementXML)
  {
    try
    {
      Document doc = new SAXBuilder().build(new StringReader(advertisementXML));
      Element rootNode = doc.getRootElement();

      return getAdvertisementScreensFromXML(rootNode);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns false if the root name is not an exact match or the root has no children; in both
   * cases the current screens are kept. If reading the screens throws, they are replaced by an
   * empty AdvertisementScreens.
   */
  public static boolean getAdvertisementScreensFromXML(Element element)
  {
    if(sKioskAdvertisementHandler == null)
    {
      sKioskAdvertisementHandler = sharedInstance();
    }

    if(!element.getName().equals(XmlRootNode))
    {
      SIGNificantLog.e("Significant","getAdvertisementScreensFromXML, wrong root node " + element.getName() + "!", null);
      return false;
    }
    if (element.getChildren().isEmpty()){
      SIGNificantLog.e("Significant","getAdvertisementScreensFromXML, empty root node " + element.getName() + "!", null);
      return false;
    }

    try
    {
      sKioskAdvertisementHandler.mAdvertisementScreens =  AdvertisementScreens.FromXmlElement(element.getChild("AdvertisementScreens"));
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      sKioskAdvertisementHandler.mAdvertisementScreens = new AdvertisementScreens();
      return false;
    }
  }

  public void onCreateSavedInstanceState(Bundle savedInstanceState)
  {
    // Uses the class name as the Bundle key, the same key onSavedInstanceState writes; with no
    // saved entry, it starts from an empty set.
    if (savedInstanceState != null && savedInstanceState.containsKey(AdvertisementScreens.class.getName()))
    {
      mAdvertisementScreens = (AdvertisementScreens) savedInstanceState.get(AdvertisementScreens.class.getName());
    }
    else
    {
      mAdvertisementScreens = new AdvertisementScreens();
    }
  }

  /**
   * Does nothing if the singleton was never created, so nothing is saved before first use.
   */
  public static void onSavedInstanceState(Bundle outState)
  {
    if(sKioskAdvertisementHandler != null)
    {
      outState.putParcelable(AdvertisementScreens.class.getName(), sKioskAdvertisementHandler.mAdvertisementScreens);
    }
  }

  /**
   * Uses the same class-name key as the Bundle, but stores the object in the map directly.
   */
  public static void onRetainCustomNonConfigurationInstance(HashMap<String, Object> map)
  {
    if(sKioskAdvertisementHandler != null)
    {
      map.put(AdvertisementScreens.class.getName(), sKioskAdvertisementHandler.mAdvertisementScreens);
    }
  }

  public static void onDestroy()
  {
    sKioskAdvertisementHandler = null;
  }

  /**
   * Shows the default screen; a missing screen set or default leads to ArgumentNullException from
   * the overload.
   */
  public static void startAdvertisementModeActivity() throws ArgumentNullException
  {
    if(KioskAdvertisementHandler.sKioskAdvertisementHandler == null)
    {
      KioskAdvertisementHandler.sKioskAdvertisementHandler = KioskAdvertisementHandler.sharedInstance();
    }
    if(KioskAdvertisementHandler.sKioskAdvertisementHandler != null)
    {
      // start advertisement activity
      KioskAdvertisementHandler.startAdvertisementModeActivity((KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens != null)
      ? KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens.getDefault() : null);
    }
  }

  /**
   * Throws on null; it starts the activity only if none is recorded, passing the screen as an
   * extra keyed by its class name.
   */
  public static void startAdvertisementModeActivity(AdvertisementScreen advertisementScreen) throws ArgumentNullException
  {
    if(advertisementScreen == null)
    {
      throw new ArgumentNullException("Passed advertisement screen item is null, whereas showing the advertisement mode is not possible!");
    }

    if(sAdvertisementActivity == null)
    {
      Intent advertisementIntent = new Intent(AppContext.mCurrentActivity, AdvertisementActivity.class);
      advertisementIntent.setAction(Intent.ACTION_VIEW);
      advertisementIntent.putExtra(AdvertisementScreen.class.getName(), advertisementScreen);
      AppContext.mCurrentActivity.startActivity(advertisementIntent);
    }
  }

  public static void endAdvertisementModeActivity()
  {
    if(sAdvertisementActivity != null)
    {
      sAdvertisementActivity.finish();
    }
  }

  public static void startAdvertisementModeDialog() throws ArgumentNullException
  {
    if(KioskAdvertisementHandler.sKioskAdvertisementHandler == null)
    {
      KioskAdvertisementHandler.sKioskAdvertisementHandler = KioskAdvertisementHandler.sharedInstance();
    }
    if(KioskAdvertisementHandler.sKioskAdvertisementHandler != null)
    {
      // start advertisement dialog
      KioskAdvertisementHandler.startAdvertisementModeDialog((KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens != null)
                                                              ? KioskAdvertisementHandler.sKioskAdvertisementHandler.mAdvertisementScreens.getDefault() : null);
    }
  }

  /**
   * Throws on null before touching the stored dialog.
   */
  public static void startAdvertisementModeDialog(AdvertisementScreen advertisementScreen) throws ArgumentNullException
  {
    if(advertisementScreen == null)
    {
      throw new ArgumentNullException("Passed advertisement screen item is null, whereas showing the advertisement mode is not possible!");
    }

    // The first call creates the dialog. Later calls reuse it and swap its screen; show adds it.
    if(sAdvertisementDialog == null)
    {
      sAdvertisementDialog = AdvertisementDialog.newInstance(advertisementScreen);
    }
    else
    {
      sAdvertisementDialog.setAdvertisementScreen(advertisementScreen);
    }

    if(sAdvertisementDialog != null)
    {
      // The fragment tag is the dialog class's toString text, and the dialog is shown through the
      // current activity's fragment manager.
      sAdvertisementDialog.show(AppContext.mCurrentActivity.getFragmentManager(), AdvertisementDialog.class.toString());
    }
  }

  public static void endAdvertisementModeDialog()
  {
    if(sAdvertisementDialog != null)
    {
      // Allowing state loss lets the dismiss run even after the activity saved its state; the
      // dialog is kept for the next show.
      sAdvertisementDialog.dismissAllowingStateLoss();
    }
  }
}

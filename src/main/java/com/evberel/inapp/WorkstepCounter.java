/*
 * Keeps a persisted per-device count of worksteps signed for free, so a limited number of distinct
 * workstep ids can be signed free within a lifetime period. A single shared instance is loaded
 * lazily from a serialized file on external storage, and the file is dropped once its creation
 * date plus the lifetime has passed. check4Workstep2BAdded2FreeCounterList adds new ids while the
 * limit allows, and it writes the file after each add, undoing the add if the write fails. Static
 * helpers turn the check results into UI decisions, and the Parcelable members carry the counter
 * across process boundaries.
 */
package com.evberel.inapp;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import it.tidalwave.android.javax.xml.datatype.DatatypeConfigurationException;
import it.tidalwave.android.javax.xml.datatype.DatatypeFactory;
import it.tidalwave.android.javax.xml.datatype.Duration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class WorkstepCounter implements Serializable, Parcelable {
	private static final long serialVersionUID = -2483297197432974134L;

	/**
	 * The counter file lives at <external storage>/.worksteps/.anz, and both save and load build
	 * this same path.
	 */
	private static final String sFolder = ".worksteps";
	private static final String sFilename = ".anz";
	private static transient WorkstepCounter sFreeWorkstepCounter = null;
	private static int sDefaultMaxFreeWorksteps = 3;
	/**
	 * ISO 8601 duration of one month, used when no lifetime is given or when the stored lifetime
	 * cannot be parsed.
	 */
	private static String sDefaultLifetime = "P0Y1M0DT0H0M0S";

	private ArrayList<String> mSignedWorksteps = null;
	/**
	 * The limit given at construction, used by saveWorkstepCounter2File to restore
	 * mMaxFreeWorksteps after a failed save has set it to -1.
	 */
	private int mOriginalMaxFreeWorksteps = 3;
	private int mMaxFreeWorksteps = 3;
	private String mLifetimeString;
	/**
	 * Milliseconds since the epoch. It stays 0 on a fresh instance until the first save finds no
	 * file and stamps the current time.
	 */
	private long mCreationDate;

	private WorkstepCounter(int pMaxWorksteps, String pLifetime) {
		mSignedWorksteps = new ArrayList<String>();
		mMaxFreeWorksteps = pMaxWorksteps;
		mOriginalMaxFreeWorksteps = pMaxWorksteps;
		mLifetimeString = pLifetime;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. It also replaces the shared
	 * instance, so unparcelling a counter changes what sharedInstance returns.
	 */
	public WorkstepCounter(Parcel incomingParcel) {
		mSignedWorksteps = incomingParcel.createStringArrayList();
		mCreationDate = incomingParcel.readLong();
		mMaxFreeWorksteps = incomingParcel.readInt();
		mOriginalMaxFreeWorksteps = incomingParcel.readInt();
		mLifetimeString = incomingParcel.readString();

		sFreeWorkstepCounter = this;
	}

	public static WorkstepCounter sharedInstance() {
		if (sFreeWorkstepCounter == null) {
			loadWorkstepCounterFromFile();
		}

		return sFreeWorkstepCounter;
	}

	///
	// getters & setters
	///
	public ArrayList<String> getSignedWorksteps() {
		return mSignedWorksteps;
	}

	/**
	 * The list must be non-null, because its size is read straight away.
	 */
	public void setSignedWorksteps(ArrayList<String> pSignedWorksteps) {
		mSignedWorksteps = pSignedWorksteps;

		// keep the limit at least as high as the number of already signed worksteps
		if (mSignedWorksteps.size() > mMaxFreeWorksteps) {
			mMaxFreeWorksteps = mSignedWorksteps.size();
		}
	}

	public int getMaxFreeWorksteps() {
		return mMaxFreeWorksteps;
	}

	public void setMaxFreeWorksteps(int pMaxFreeWorksteps) {
		mMaxFreeWorksteps = pMaxFreeWorksteps;
	}

	public int getOriginalMaxFreeWorksteps() {
		return mOriginalMaxFreeWorksteps;
	}

	public long getCreationDate() {
		return mCreationDate;
	}

	public Date getCreationDateAsDate() {
		return new Date(mCreationDate);
	}

	public void setCreationDate(long pCreationDate) {
		mCreationDate = pCreationDate;
	}

	///
	// calculated fields
	///
	public int getFreeWorkstepsLeft() {
		// This can go negative, for example -1 - 2 = -3 after a failed save with two ids already
		// signed.
		return mMaxFreeWorksteps - mSignedWorksteps.size();
	}

	///
	// addtional getters & setters
	///
	public String getLifetimeString() {
		return mLifetimeString;
	}

	public void setLifetimeString(String pLifetimeString) {
		mLifetimeString = pLifetimeString;
	}

	public WorkstepFreeCounterlistCheckResult check4Workstep2BAdded2FreeCounterList(String pWorkstepId) {

		WorkstepFreeCounterlistCheckResult theResult;

		// An id already in the list counts as found and is not saved again, so re-signing the same
		// workstep uses no extra slot.
		if (mSignedWorksteps.contains(pWorkstepId)) {
			// already in List
			SIGNificantLog.d("WorkstepCounter, check4Workstep2BAdded2FreeCounterBundle, found workstepId " + pWorkstepId
					+ " already in the free list.");

			theResult = WorkstepFreeCounterlistCheckResult.found;
		} else if (mSignedWorksteps.size() < mMaxFreeWorksteps) {
			// not in list, and there is still space, adding
			mSignedWorksteps.add(pWorkstepId);

			// do not forget to save the list
			if (WorkstepCounter.saveWorkstepCounter2File(this)) {
				SIGNificantLog.d("WorkstepCounter, check4Workstep2BAdded2FreeCounterBundle, adding workstep "
						+ pWorkstepId + " to the counterlist. current counterlistsize: " + mSignedWorksteps.size());

				theResult = WorkstepFreeCounterlistCheckResult.added;
			} else {
				SIGNificantLog.w("Significant",
						"WorkstepCounter, check4Workstep2BAdded2FreeCounterBundle, saving of WorkstepCounter did not work! so NO free worksteps!");
				// Rolls back the in-memory add so the list matches the file. The failed save has
				// also set the limit to -1, so later new ids get noMoreFreeAvailable while this
				// instance keeps that value.
				mSignedWorksteps.remove(pWorkstepId);
				theResult = WorkstepFreeCounterlistCheckResult.savingFailed;
			}
		} else {
			// adding to list not possible, as no more free signs available
			SIGNificantLog.d("WorkstepCounter, check4Workstep2BAdded2FreeCounterBundle, list is full, no mor free documents!");

			theResult = WorkstepFreeCounterlistCheckResult.noMoreFreeAvailable;
		}

		return theResult;
	}

	/**
	 * Only found and added allow free signing. Every other result gives false, and a null argument
	 * throws NullPointerException from the switch.
	 */
	public static boolean isFreeSigningAvailable(WorkstepFreeCounterlistCheckResult pFreeCountListCheckResult) {
		boolean theResult = false;
		switch (pFreeCountListCheckResult) {
		case found:
		case added:
			theResult = true;
		}

		return theResult;
	}

	public static boolean showSignedWith(ShowSignedWithResult pIsShowSignedWithResult) {
		boolean theResult = false;
		switch (pIsShowSignedWithResult) {
		case Do:
		case DoBecauseNoMoreFreeWorkstepSignsAvailable:
		case DoBecauseNotSubscribed:
			theResult = true;
		}

		return theResult;
	}

	/**
	 * Returns the remaining count only when this call just added the id and the signed-with marker
	 * is suppressed because free signs remain. For example, added with 2 left returns 2, while
	 * found with 2 left returns -1.
	 */
	public static int showFreeWorkstepsLeftDialog(WorkstepFreeCounterlistCheckResult pFreeCountListCheckResult,
			ShowSignedWithResult pIsShowSignedWithResult, int pNumberOfFreeWorkstepsLeft) {

		int theResult = -1;
		if (pFreeCountListCheckResult == WorkstepFreeCounterlistCheckResult.added
				&& pIsShowSignedWithResult == ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable) {
			theResult = pNumberOfFreeWorkstepsLeft;
		}

		return theResult;
	}

	public static boolean saveWorkstepCounter2File(WorkstepCounter pCounter) {
		ObjectOutputStream theObjectOutputStream = null;
		FileOutputStream theFileOutputStream = null;
		boolean theResult = false;

		// Outside client and standalone apps nothing is written and false is returned.
		if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
			// platform independent path to the file
			String theFilepath = Environment.getExternalStorageDirectory().getPath() + File.separator + sFolder
					+ File.separator + sFilename;

			File theFile = new File(theFilepath).getAbsoluteFile();
			File theParentFile = theFile;

			if (pCounter == null) {
				return false;
			}

			// a failed save leaves -1 as max free worksteps, restore the original limit
			if (pCounter.getMaxFreeWorksteps() < 0) {
				pCounter.setMaxFreeWorksteps(pCounter.getOriginalMaxFreeWorksteps());
			}

			theParentFile = new File(theFilepath).getAbsoluteFile();

			// The creation date is stamped only when no file exists, so the lifetime runs from the
			// first save after the file was missing or deleted as expired.
			if (!theParentFile.exists()) {
				pCounter.setCreationDate(System.currentTimeMillis());
			}

			try {
				String parentDirPath = theParentFile.getParent();
				if (parentDirPath != null) {
					// Creates the hidden folder if needed. Any failure surfaces when the stream
					// below is opened.
					new File(parentDirPath).mkdirs();
				}

				theFileOutputStream = new FileOutputStream(theFile);
				theObjectOutputStream = new ObjectOutputStream(theFileOutputStream);
				theObjectOutputStream.writeObject(pCounter);

				theResult = true;
			} catch (Exception theException) {
				SIGNificantLog
						.w("Significant", "WorkstepCounter, saveWorkstepCounter2File, saving failed! so no free signatures!");
				// Marks the counter as having no free worksteps, so a counter that cannot be
				// persisted grants none.
				pCounter.setMaxFreeWorksteps(-1);
				theResult = false;
			} finally {
				GeneralUtils.closeQuietly(theObjectOutputStream);
				GeneralUtils.closeQuietly(theFileOutputStream);
			}
		}

		return theResult;
	}

	public static void loadWorkstepCounterFromFile() {
		loadWorkstepCounterFromFile(sDefaultMaxFreeWorksteps, sDefaultLifetime);
	}

	/**
	 * On failure or expiry the fresh counter is only held in memory, and the file is written at
	 * the first successful add.
	 */
	public static void loadWorkstepCounterFromFile(int pDefaultMaxFreeWorksteps, String pDefaultLifetime) {

		if (AppContext.isClientApp() || AppContext.isStandaloneApp()) {
			// platform independent path to the file
			String theFilepath = Environment.getExternalStorageDirectory().getPath() + File.separator + sFolder
					+ File.separator + sFilename;
			File theFile = new File(theFilepath);
			theFile = theFile.getAbsoluteFile();

			FileInputStream theFileStream = null;
			ObjectInputStream theObjectInputStream = null;
			WorkstepCounter theCounterResult = null;
			Date theCurrentTime = new Date();

			try {
				theFileStream = new FileInputStream(theFile);
				// Deserialization accepts only WorkstepCounter, ArrayList and String classes. Any
				// other class name in the stream throws InvalidClassException, which the catch
				// below turns into a fresh counter.
				theObjectInputStream = new ObjectInputStream(theFileStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass pDesc) throws IOException, ClassNotFoundException {
						String theName = pDesc.getName();
						if (!WorkstepCounter.class.getName().equals(theName) && !ArrayList.class.getName().equals(theName)
								&& !String.class.getName().equals(theName)) {
							throw new InvalidClassException(theName, "unexpected class in WorkstepCounter file");
						}
						return super.resolveClass(pDesc);
					}
				};
				theCounterResult = (WorkstepCounter) theObjectInputStream.readObject();

				// check how old the file is
				if (theCounterResult.getNextNewCounterDate().before(theCurrentTime)) {
					// file to old, deleting it, as we will create a new one
					// later.
					SIGNificantLog
							.d("WorkstepCounter, loadWorkstepCounterFromFile, WorkstepCounter file too old, deleting it. creating new WorkstepCounter.");
					theFile.delete();
					theCounterResult = null;
				}
			} catch (Exception theException) {
				SIGNificantLog
						.w("Significant",
								"WorkstepCounter, loadWorkstepCounterFromFile, error loading WorkstepCounter file. creating new WorkstepCounter when needing it first time.");
			} finally {
				GeneralUtils.closeQuietly(theFileStream);
				GeneralUtils.closeQuietly(theObjectInputStream);
			}

			if (theCounterResult == null) {
				// init
				theCounterResult = new WorkstepCounter(pDefaultMaxFreeWorksteps, pDefaultLifetime);
			}

			sFreeWorkstepCounter = theCounterResult;
		} else if (sFreeWorkstepCounter == null) {
			sFreeWorkstepCounter = new WorkstepCounter(pDefaultMaxFreeWorksteps, pDefaultLifetime);
		}
	}

	/**
	 * Returns midnight on the first day of the month pIncrement months later. Any month past
	 * December gives 1 January of the next year, for example month 11 plus 1.
	 */
	private Date getNextMonth(Date pDate, int pIncrement) {
		int theCurrentMonth = pDate.getMonth() + pIncrement;

		if (theCurrentMonth > 11) {
			return new Date(pDate.getYear() + 1, 0, 1, 0, 0, 0);
		} else {
			return new Date(pDate.getYear(), theCurrentMonth, 1, 0, 0, 0);
		}
	}

	private Date getNextDay(Date pDate, int pIncrement) {
		int theCurrentDay = pDate.getDay() + pIncrement;

		if (theCurrentDay > 31) {
			return getNextMonth(pDate, 1);
		} else {
			return new Date(pDate.getYear(), pDate.getMonth(), theCurrentDay, 0, 0, 0);
		}
	}

	private Date getNextHour(Date pDate, int pIncrement) {
		int theCurrentHour = pDate.getHours() + pIncrement;

		if (theCurrentHour > 23) {
			return getNextDay(pDate, 1);
		} else {
			return new Date(pDate.getYear(), pDate.getMonth(), pDate.getDay(), theCurrentHour, 0, 0);
		}
	}

	private Date getNextMinute(Date pDate, int pIncrement) {
		int theCurrentMinute = pDate.getMinutes() + pIncrement;

		if (theCurrentMinute > 59) {
			return getNextHour(pDate, 1);
		} else {
			return new Date(pDate.getYear(), pDate.getMonth(), pDate.getDay(), pDate.getHours(), theCurrentMinute, 0);
		}
	}

	private Date getNextSecond(Date pDate, int pIncrement) {
		int theCurrentSecond = pDate.getSeconds() + pIncrement;

		if (theCurrentSecond > 59) {
			return getNextMinute(pDate, 1);
		} else {
			return new Date(pDate.getYear(), pDate.getMonth(), pDate.getDay(), pDate.getHours(), pDate.getMinutes(),
					theCurrentSecond);
		}
	}

	/**
	 * The reset date is the creation date plus the lifetime, then truncated to the start of the
	 * smallest unit set, from minutes up to years.
	 */
	public Date getNextNewCounterDate() {
		DatatypeFactory theFactory = null;
		Duration theLifetimeDuration = null;
		Date theDate = new Date(mCreationDate);
		Date theCalculatedDate = (Date) theDate.clone();
		int theYears = 0;
		int theMonths = 0;
		int theDays = 0;
		int theHours = 0;
		int theMinutes = 0;
		int theSeconds = 0;

		// try to parse the mLifetimeString
		try {
			// If no factory can be created, theLifetimeDuration stays null and the
			// start-of-next-month fallback below is used.
			theFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
			theFactory = null;
		}

		try {
			if (theFactory != null) {
				theLifetimeDuration = theFactory.newDuration(mLifetimeString);
			}
		} catch (Exception theException) {
			// A lifetime string that cannot be parsed falls back to the one-month default instead
			// of failing.
			theLifetimeDuration = theFactory.newDuration(sDefaultLifetime);
		}

		if (theLifetimeDuration != null) {
			// addTo changes the clone only, so theDate keeps the raw creation date for the
			// fallback branch.
			theLifetimeDuration.addTo(theCalculatedDate);

			theYears = theLifetimeDuration.getYears();
			theMonths = theLifetimeDuration.getMonths();
			theDays = theLifetimeDuration.getDays();
			theHours = theLifetimeDuration.getHours();
			theMinutes = theLifetimeDuration.getMinutes();
			theSeconds = theLifetimeDuration.getSeconds();

			// truncate the date to the smallest unit set in the lifetime, from minute up to year
			if (theMinutes > 0) {
				theCalculatedDate = new Date(theCalculatedDate.getYear(), theCalculatedDate.getMonth(),
						theCalculatedDate.getDate(), theCalculatedDate.getHours(), theCalculatedDate.getMinutes(), 0);
			} else if (theHours > 0) {
				theCalculatedDate = new Date(theCalculatedDate.getYear(), theCalculatedDate.getMonth(),
						theCalculatedDate.getDate(), theCalculatedDate.getHours(), 0, 0);
			} else if (theDays > 0) {
				theCalculatedDate = new Date(theCalculatedDate.getYear(), theCalculatedDate.getMonth(),
						theCalculatedDate.getDate(), 0, 0, 0);
			} else if (theMonths > 0) {
				theCalculatedDate = new Date(theCalculatedDate.getYear(), theCalculatedDate.getMonth(), 1, 0, 0, 0);
			} else if (theYears > 0) {
				theCalculatedDate = new Date(theCalculatedDate.getYear(), 0, 1, 0, 0, 0);
			}
		} else {
			// without a lifetime duration fall back to the start of the month
			// after the creation date
			theCalculatedDate = getNextMonth(theDate, 1);
		}

		return theCalculatedDate;
	}

	///
	// Parcelable Implementation
	///
	@Override
	public int describeContents() {
		// No file descriptors are held, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outgoingParcel, int flags) {
		// Write order is the contract read back by the Parcel constructor. Changing one side
		// requires changing the other.
		outgoingParcel.writeStringList(mSignedWorksteps);
		outgoingParcel.writeLong(mCreationDate);
		outgoingParcel.writeInt(mMaxFreeWorksteps);
		outgoingParcel.writeInt(mOriginalMaxFreeWorksteps);
		outgoingParcel.writeString(mLifetimeString);
	}

	public static final Parcelable.Creator<WorkstepCounter> CREATOR = new Parcelable.Creator<WorkstepCounter>() {
		@Override
		public WorkstepCounter createFromParcel(Parcel in) {
			// Goes through the Parcel constructor, which also makes the new object the shared
			// instance.
			return new WorkstepCounter(in);
		}

		@Override
		public WorkstepCounter[] newArray(int size) {
			return new WorkstepCounter[size];
		}
	};

	// convert a ArrayList, in case of retrieved from a parcel
	public static ArrayList<WorkstepCounter> convertParcelableArrayList2WorkstepCounterArrayList(
			ArrayList<Parcelable> pParcelableArrayList) {
		ArrayList<WorkstepCounter> theResult = null;

		// A null or empty input returns null rather than an empty list. An element that is not a
		// WorkstepCounter throws ClassCastException at the cast.
		if (pParcelableArrayList != null && pParcelableArrayList.size() > 0) {
			theResult = new ArrayList<WorkstepCounter>();

			for (Parcelable aParcel : pParcelableArrayList) {
				theResult.add((WorkstepCounter) aParcel);
			}
		}

		return theResult;
	}
}

/*
 * Carries request and reply exchanges with a local signing peer over an input stream that a
 * subclass supplies, and keeps the shared server list in step with the desktop activity's tables.
 * The public calls all go through callMethod, which takes a message id, wraps the arguments in a
 * SOPLocalContent, writes it and then blocks in read until a framed reply arrives or the read
 * timeout passes. read polls the stream and gathers chunks in the shared sByteBuffer until a
 * 12-byte little-endian header and its body are complete. internalReadMessage then decides, per
 * request type, what to return and which connection state to change. The constructor raises the
 * static timeouts from resources, and every instance shares them.
 */
package com.evberel.signonphone.local;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.widget.Toast;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPMethodType;
import com.evberel.signonphone.data.SOPLocalContent;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPDesktopActivity;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class SOPSocketCommunication extends SOPLocalCommunication<SOPLocalContent, SOPMethodType>
{	
	//////////////////////////////////////////////////////////////////////////////////////////
	// ##################### M A N A G E   S E R V E R   L I S T ####################### //
	//////////////////////////////////////////////////////////////////////////////////////////
	
	static int SOP_CONNECT_TIMEOUT = 30;
	/**
	 * Given in seconds; read multiplies it by 1000 to build its deadline.
	 */
	private static int SOP_READ_TIMEOUT = 25;
	static int SOP_SEARCH_SERVICE_TIMEOUT = 10;
	boolean mFindServerPending = false;

	protected SOPSocketCommunication()
	{
		try
		{	
			// All three resource values are read before any static is assigned, so if any lookup
			// throws, none of the timeouts change.
			int readTimeout = AppContext.mResources.getInteger(R.integer.pref_default_local_SOP_read_timeout);
			int connectTimeout = AppContext.mResources.getInteger(R.integer.pref_default_local_SOP_connect_timeout);
			int searchTimeout = AppContext.mResources.getInteger(R.integer.pref_default_local_SOP_search_timeout);

			// Protect against invalid timeout values, the defaults are the minimum
			SOP_READ_TIMEOUT = readTimeout > 25 ? readTimeout : 25;
			// Each value is clamped to its default minimum, so a connect value of 20 becomes 30,
			// while 45 stays 45.
			SOP_CONNECT_TIMEOUT = connectTimeout > 30 ? connectTimeout : 30;
			SOP_SEARCH_SERVICE_TIMEOUT = searchTimeout > 10 ? searchTimeout : 10;
			
		}
		catch (Exception ex)
		{
			SIGNificantLog.w("Cannot create SOP local timeouts instances ... sticking to defaults now.");
		}				
	}
	
	String getHostName()
	{
		// The local Bluetooth adapter name serves as the host name shown to the client; the device
		// model is the fallback when there is no adapter.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (mBluetoothAdapter != null)
		{
			String btName = mBluetoothAdapter.getName();
			
			SIGNificantLog.d(DEBUG_TAG, "Send hostname to Client: " + btName);
						
			return btName;
						
		}
		else
		{
			return Build.MODEL;
		}
		
	}
	
	void removeServerIdentifier(SOPServerIdentifier identifier)
	{
		// A null identifier or one not in the list returns early, so the tables are not refreshed.
		if ( (identifier == null) ||
			 (sServerIdentifiers == null) ||
			 (!sServerIdentifiers.contains(identifier)) )
		{
			return;
		}
		
		// Only the first equal entry is removed, so any duplicates stay in the list.
		for (int i = 0; i < sServerIdentifiers.size(); i++)
		{
			if (sServerIdentifiers.get(i).equals(identifier))
			{
				sServerIdentifiers.remove(i);
				break;
			}
		}
						
		updateTableViews(false);		
	}	
	
	/**
	 * Keeps at most one StartBluetooth entry.
	 */
	void addStartBluetoothServerIdentifierIfMissing()
	{
		// The new entry is built up front but only appended when no StartBluetooth entry exists
		// yet.
		SOPServerIdentifier serverIdentifier = new SOPServerIdentifier(SOPServerIdentifier.HeaderType.StartBluetooth);
		
		if (sServerIdentifiers == null)
		{
			sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
		}
		
		for (int i = 0; i < sServerIdentifiers.size(); i++)
		{
			// Entries whose header type is null never count as a match.
			if ( (sServerIdentifiers.get(i).mHeaderType != null) &&
				 (sServerIdentifiers.get(i).mHeaderType.equals(SOPServerIdentifier.HeaderType.StartBluetooth)) )
			{
				return;
			}				
		}
		
		sServerIdentifiers.add(serverIdentifier);
		
		updateTableViews(false);
	}
	
	void addServerIdentifier(SOPServerIdentifier identifier, boolean replace)
	{
		if (identifier == null)
			return;
		
		if (sServerIdentifiers == null)
			sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
		
		
		// When replace is false the list is unchanged but the views still refresh. When it is
		// true, the first equal entry is removed and the new one is appended, so it moves to the
		// end of the list.
		if (sServerIdentifiers.contains(identifier))
		{
			if (!replace)
			{
				updateTableViews(false);
				return;
			}
			else
			{
				for (int i = 0; i < sServerIdentifiers.size(); i++)
				{
					if (sServerIdentifiers.get(i).equals(identifier))
					{
						sServerIdentifiers.remove(i);
						break;
					}
				}
			}
		}
		
		SIGNificantLog.d(DEBUG_TAG, "addServerIdentifier: " + identifier.getDisplayName());
		sServerIdentifiers.add(identifier);
				
		updateTableViews(false);
		
	}
		

	void stopUIRepresentationConnectingTo()
	{
		// Like the other UI helpers, this is a no-op unless the current activity is a
		// SOPDesktopActivity.
		if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
			((SOPDesktopActivity)AppContext.mCurrentActivity).stopUIRepresentationConnectingTo();
	}
		
	
	////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// C O M M U N I C A T I O N /////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////
			
	// IN: SOPLocalContent
	// OUT: SOPLocalContent
	protected SOPLocalContent writeContent(SOPLocalContent content)
	{
		SOPLocalContent ret = null;
		
		// No write is attempted while disconnected, and the caller receives null.
		if (!mConnected) // socket got closed
		{
			stopUIRepresentationConnectingTo();
			return null;
		}
		
		// A reply is only awaited when the write reports success, and it is read against the
		// request's method type.
		if (internalWriteContent(content))
			ret = read(content.getType());
		
		return ret;
	}
	
	protected SOPLocalContent read(final SOPMethodType type)
	{		
		try
		{
			InputStream inputStream = getInputStream();
			 				
			synchronized(this)
			{
				BufferedInputStream input = new BufferedInputStream(inputStream);
				
				// With the minimum read timeout of 25 s, the deadline is the current time plus
				// 25000 ms.
				long timeout = System.currentTimeMillis() + (SOP_READ_TIMEOUT * 1000);
				
				// The loop ends at the deadline or when stopping is requested. While a setSignTask
				// call is pending, it also ends unless the current content is a set-result
				// exchange, so that exchange is not overtaken by other reads.
				while( (System.currentTimeMillis() < timeout) &&
					   (mStopConnecting == false) &&
					   ( (sSetSignTaskPending == false) || mCurrentContent.getType().equals(SOPMethodType.MethodSetResult) ) )
				{
					try
					{
						// The stream is polled through available() rather than by a blocking read,
						// with a 300 ms pause between polls.
						int available = input.available();
						if (available != 0)
						{														
								
							SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": Read size available: " + available);
							
							byte[] mChunk = new byte[available];
							input.read(mChunk);
							
							logNetworkMessage(Thread.currentThread().getName() + ": readData", type);
							
							// A connection closed mid-read resets and returns null at once,
							// skipping the UI-thread disconnect path below.
							if (!mConnected)
							{
								resetSetup();
								return null;
							}					
							
							// a packet smaller than 12 bytes can't be valid, since it should have a header.
							if (available < 12 && sByteBuffer == null)
							{
								// Write packet to buffer, save the previous one if a start packet has been saved in the past
								if (sByteBuffer == null)
									sByteBuffer = mChunk;
							}
							else
							{
								// Each chunk is appended to any bytes already buffered: an 8-byte
								// first chunk followed by a 20-byte chunk leaves 28 buffered
								// bytes.
								if (sByteBuffer == null)
									sByteBuffer = mChunk;
								else
								{
									byte[] content = new byte[sByteBuffer.length + mChunk.length];
									System.arraycopy(sByteBuffer, 0, content, 0, sByteBuffer.length);
									System.arraycopy(mChunk, 0, content, sByteBuffer.length, mChunk.length);
									sByteBuffer = content;
								}											
								
								// The header holds the message id in bytes 0 to 3, the method id
								// in bytes 4 to 7 and the body length in bytes 8 to 11, all
								// little-endian.
								ByteBuffer buffer = ByteBuffer.wrap(sByteBuffer, 0, sByteBuffer.length);
								buffer.order(ByteOrder.LITTLE_ENDIAN);
								
								int msgId = buffer.getInt(0);
								int methodId = buffer.getInt(4);
								final int contentLength = buffer.getInt(8);
								
								// A negative length drops the buffered bytes and leaves the loop,
								// which ends in the failure path below.
								if (contentLength < 0)
								{
									sByteBuffer = null;
									break;
								}
														
								// Only a complete frame is decoded. With 30 buffered bytes and a
								// length of 16, bytes 12 to 27 form the body, and the 2 trailing
								// bytes are lost when the buffer is cleared.
								if (sByteBuffer.length - 12 >= contentLength)
								{
									byte[] content = ByteBuffer.wrap(subArray(sByteBuffer, 12, contentLength)).array();
									sByteBuffer = null;
									
									return internalReadMessage(type, msgId, methodId, content);									
								}
							}		
						}
						
						Thread.sleep(300L);
					}
					catch (Exception ex)
					{
						SIGNificantLog.w(DEBUG_TAG, "read - failed in while loop", ex);
						ex.printStackTrace();
						// A failed iteration is logged and the loop keeps polling after a pause;
						// an interrupt during that pause ends the loop.
						try
						{
							Thread.sleep(300L);
						}
						catch (InterruptedException ie)
						{
							break;
						}
					}
				}									
			}
		}
		catch (Exception ex)
		{
			SIGNificantLog.w(DEBUG_TAG, "read failed", ex);
			ex.printStackTrace();
		}
		
		// Something went wrong here!
		AppContext.mCurrentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				stopUIRepresentationConnectingTo();
				resetSetup();
				socketDidDisconnect();				
			}			
		});
		
		return null;
	}
	
	private SOPLocalContent internalReadMessage(final SOPMethodType type, int msgId, int rawType, byte[] data)
	{
		// The reply's type comes from the raw method id in the header, not from the request type.
		final SOPLocalContent ret = new SOPLocalContent(msgId, rawType, data);				
		
		// only result messages are handled
		if (ret.getType() == SOPMethodType.MethodResult)
		{									
			// For authentication the body must be exactly "accept". A message id mismatch is only
			// logged and does not reject the reply.
			if (type.getValue() == SOPMethodType.MethodAuthenticate.getValue())
			{
				if (!mStopConnecting)
				{
					if (mCurrentContent.getMsgId() != ret.getMsgId())
					{
						SIGNificantLog.e("Invalid msg id returned", null);						
					}
					
					boolean accepted = false;
										
					String result = new String(ret.getBytes());
					accepted = result.length()!=0 && result.equals("accept");
	
					// On rejection the user sees a toast, reconnecting is disabled, and the
					// connection is marked as stopped and closed.
					if (!accepted)
					{
						AppContext.mCurrentActivity.runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_MsgLanConnectionRejected), Toast.LENGTH_LONG).show();									
							}
						});
						
						SIGNificantLog.d(DEBUG_TAG, "Authentication request returned: " + result);
						
						if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
							((SOPDesktopActivity)AppContext.mCurrentActivity).mReconnectAllowed = false;					
						
						mStopConnecting = true;
						mConnected = false;
						
						stopUIRepresentationConnectingTo();					
					}
					else
					{				
						// On acceptance, fetching the first sign task starts on the UI thread.
						if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
						{
							AppContext.mCurrentActivity.runOnUiThread(new Runnable() 
							{
								@Override
								public void run()
								{
									((SOPDesktopActivity)AppContext.mCurrentActivity).startGetSignTask();												
								}
							});
						}
						else
						{
							SIGNificantLog.e("Wrong activity is running!", null);
						}
					}
					
					// Both an accepted and a rejected reply are returned here. If stopping was
					// already requested, the method falls through and returns null.
					return ret;
				}
			}
			else if (type.getValue() == SOPMethodType.MethodCancel.getValue())
			{
				// nothing to do
			}
			else if (type.getValue() == SOPMethodType.MethodDisconnect.getValue())
			{
				// A disconnect reply clears the connection state, and null is returned.
				mConnected = false;
				resetSetup();
				
				stopUIRepresentationConnectingTo();
			}										
			else if (type.getValue() == SOPMethodType.MethodGetTask.getValue())
			{
				// Get-task and set-result replies are handed back to callMethod, which turns the
				// body into a string.
				return ret;				
			}										
			else if (type.getValue() == SOPMethodType.MethodSetResult.getValue())
			{
				return ret;				
			}										
			else if (type.getValue() == SOPMethodType.MethodResult.getValue()) 
			{
				//Anything with callMethod() has it's own SOPMethodType, so don't deal with it!
			}
			else
			{
				// unknown type
			}
		}		
					
		return null;
	}
		
	private String callMethod(SOPMethodType methodType, String arguments)
	{		
		// The lock on this is reentrant, so the synchronized block in read can nest inside it. The
		// id, the write and the read therefore form one exchange that other callMethod calls
		// cannot interleave with.
		synchronized(this)
		{
			int msgId = nextMsgId();
			
			SOPLocalContent contentToSend = new SOPLocalContent(msgId, methodType, arguments.getBytes());
	
			SOPLocalContent ret = writeContent(contentToSend);
			
			// With no reply the result is null, and the JSON factories in the getSignTask and
			// setSignTask wrappers receive null.
			return ret != null ? new String(ret.getBytes()) : null;
		}
	}
	
	String authenticate_V1(String secretKey)
	{
		return callMethod(SOPMethodType.MethodAuthenticate, secretKey);
	}
	
	public void cancelTask(String taskId)
	{
		callMethod(SOPMethodType.MethodCancel, taskId);		
	}
	
	public GetSignTaskResult getSignTask(String request)
	{
		SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": Start getSignTask");
		String ret = callMethod(SOPMethodType.MethodGetTask, request);
		SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": End getSignTask");
		return GetSignTaskResult.fromJSONString(ret);										
	}
	
	public SetSignTaskResultResult setSignTask(String request)
	{
		SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": Start setSignTask");
		// The flag is raised for the whole call so that other read loops stop while this result
		// exchange runs.
		sSetSignTaskPending = true;
		String ret = callMethod(SOPMethodType.MethodSetResult, request);
		sSetSignTaskPending = false;
		SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": End setSignTask");
		
		return SetSignTaskResultResult.fromJSONString(ret);
	}

	void updateTableViews(boolean ignoreIsStopping)
	{
		if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
			((SOPDesktopActivity)AppContext.mCurrentActivity).updateTableViews(ignoreIsStopping);
	}
	
	@Override
	public void disconnect()
	{
		// Reconnecting is disabled before the disconnect request is sent, and mConnected is
		// cleared whether or not a reply came.
		if (AppContext.mCurrentActivity instanceof SOPDesktopActivity)
			((SOPDesktopActivity)AppContext.mCurrentActivity).mReconnectAllowed = false;
		
		callMethod(SOPMethodType.MethodDisconnect, "");
		mConnected = false;
	}

	@Override
	protected void logNetworkMessage(String prefix, SOPMethodType type)
	{
		// Types are matched by numeric value, and a type matching none of these branches is not
		// logged.
		if (type.getValue() == SOPMethodType.MethodAuthenticate.getValue())
			SIGNificantLog.d(DEBUG_TAG, prefix + ": MethodAuthenticate");
		else if (type.getValue() == SOPMethodType.MethodDisconnect.getValue())
			SIGNificantLog.d(DEBUG_TAG, prefix + ": MethodDisconnect");
		else if (type.getValue() == SOPMethodType.MethodGetTask.getValue())
			SIGNificantLog.d(DEBUG_TAG, prefix + ": MethodGetTask");
		else if (type.getValue() == SOPMethodType.MethodSetResult.getValue())
			SIGNificantLog.d(DEBUG_TAG, prefix + ": MethodSetResult");
		else if (type.getValue() == SOPMethodType.MethodCancel.getValue())
			SIGNificantLog.d(DEBUG_TAG, prefix + ": MethodCancel");
		else if (type.getValue() == SOPMethodType.MethodResult.getValue())
			SIGNificantLog.d(DEBUG_TAG, prefix + ": MethodResult");
	}	
}

/*
 * Base for the local transports: it holds the shared list of found servers, the connection flags
 * and the wire format for outgoing messages. Subclasses supply discovery, connecting and the
 * socket streams. internalWriteContent frames a content object with a 12-byte header and writes it
 * to the subclass's output stream.
 */
package com.evberel.signonphone.local;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.ISOPType;
import com.evberel.signonphone.data.AbstractSOPLocalContent;
import com.evberel.signonphone.data.SOPServerIdentifier;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class SOPLocalCommunication<TContent extends AbstractSOPLocalContent<TType>, TType extends ISOPType> {

	protected static boolean      sSetSignTaskPending = false;
	public static 	 List<SOPServerIdentifier> sServerIdentifiers = null;
	
	protected static String   DEBUG_TAG = "SOPLocalCommunication";
	
	/**
	 * Shared by every instance; the LAN transport's resetSetup sets it back to null.
	 */
	static        byte[]      sByteBuffer = null;

	boolean 	   		  mConnected;
	protected TContent    mCurrentContent;
	public boolean        mStopConnecting = false;

	private   int      	  mNextMsgId = 0;	
	
	SOPLocalCommunication() {}
	
	abstract public void findServers();
	abstract public void disconnect();
	abstract public void removeAll();
	abstract public void connect(final SOPServerIdentifier serverIdentifier);
	
	abstract protected InputStream getInputStream() throws IOException;
	abstract protected OutputStream getOutputStream()throws IOException;
	abstract protected void socketDidDisconnect();
	abstract protected void resetSetup();
	abstract protected void logNetworkMessage(String msg, TType type);
	
	/**
	 * Ids run from 1 to 999 and then wrap: after 999 the count reaches 1000 and is set back to 1,
	 * so 0 is never returned.
	 */
	protected int nextMsgId() {
		mNextMsgId++;
		if (mNextMsgId >= 1000) {
			mNextMsgId = 1;
		}
		return mNextMsgId;
	}
	
	/**
	 * Returns false when not connected, when stopping was requested, when no stream is available,
	 * or when the write throws.
	 */
	protected boolean internalWriteContent(TContent content) {
		if (!mConnected) {
			return false;
		}
		final byte[] message = content.getBytes();
		int msgId = content.getMsgId();;
		int type = content.getType().getValue();
		int len = message.length;
		try {
			if (!mStopConnecting) {
				OutputStream outputStream = getOutputStream();
				if (outputStream == null) {
					return false;
				} else {
					// The header holds three 4-byte little-endian ints: msgId, type and payload
					// length. A length of 300 (0x12C) is written as 2C 01 00 00. The lock keeps
					// two writers from interleaving header and payload.
					synchronized (this) {
						BufferedOutputStream out = new BufferedOutputStream(outputStream);
						byte[] byteBuffer = new byte[12];
						for (int index = 0; index < 4; index++) {
							byteBuffer[index]   = (byte) (msgId >> index * 8);
							byteBuffer[index + 4] = (byte) (type >> index * 8);
							byteBuffer[index + 8] = (byte) (len >> index * 8);
						}
						out.write(byteBuffer);
						out.write(message);
						out.flush();
					}
					mCurrentContent = content;
					logNetworkMessage(Thread.currentThread().getName() + ": writeContent", content.getType());
					SIGNificantLog.d(DEBUG_TAG, Thread.currentThread().getName() + ": Start read");
					return true;
				}
			}
		} catch (Exception ex) {
			SIGNificantLog.w(DEBUG_TAG, "internalWriteContent failed", ex);
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Positions past the end of arr are skipped because the exception is swallowed, so those bytes
	 * stay zero in the count-long result.
	 */
	protected byte[] subArray(byte[] arr, int start, int count) {
		int a = 0;
		byte[] out = new byte[count];
		for(int b = start; b < start + count; b++) {							
			try {
				out[a++] = arr[b];
			} catch (Exception ex) {
				// ignore
			}
		}
		return out;
	}
	
	public boolean isConnected() {
		return mConnected;
	}
}

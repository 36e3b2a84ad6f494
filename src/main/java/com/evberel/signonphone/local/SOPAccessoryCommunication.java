/*
 * Connects to a USB accessory through the Android UsbManager, exchanges length-prefixed messages
 * over the accessory's file descriptor, and hands each parsed incoming message to the registered
 * listeners. connect opens the accessory, wraps one descriptor in an input and an output stream,
 * and starts a daemon reader thread. disconnect or a dropped socket closes everything, stops the
 * reader, discards partially received bytes and drops all listeners, so listeners must register
 * again after each reconnect. The forward methods and exchangePublicKeys wrap a payload in
 * SOPAccessoryContent and pass it to internalWriteContent. Signature packets go through
 * mEncryption, whose encrypt returns null until exchangePublicKeys has derived a key.
 */
package com.evberel.signonphone.local;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.Packet;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.signonphone.data.SOPAccessoryContent;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.AccessoryClickableArea;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.EncryptedSignaturePacketAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SOPAccessoryCommunication extends SOPLocalCommunication<SOPAccessoryContent,
		SOPAccessoryType>
{
	private static final String DEBUG_TAG = "SOPAccessoryCommunication";

	/**
	 * Singleton slot filled lazily by sharedInstance.
	 */
	private static SOPAccessoryCommunication sSOPAccessoryCommunication;

	/**
	 * Reader started in openAccessory and interrupted in closeAccessory.
	 */
	private AccessoryReadTimerThread mAccessoryReadThread;
	/**
	 * Owns the USB descriptor that both streams below share, so it is closed after them in
	 * closeAccessory.
	 */
	private ParcelFileDescriptor mFileDescriptor;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;

	/**
	 * Guarded by its own monitor on every access; the reader thread iterates a copy taken under
	 * that lock.
	 */
	private final ArrayList<AccessoryCommunicationDataReadListener> mAccessoryCommunicationDataReadListeners =
			new ArrayList<>();

	/**
	 * One key pair per instance and therefore per process singleton, reused across reconnects.
	 */
	private final SOPAccessoryCommunicationEncryption
			mEncryption = new SOPAccessoryCommunicationEncryption();

	/**
	 * Private so the only way to obtain an instance is sharedInstance.
	 */
	private SOPAccessoryCommunication()
	{
	}

	/**
	 * The first call creates the instance and later calls return that same object.
	 */
	public static SOPAccessoryCommunication sharedInstance()
	{
		if (sSOPAccessoryCommunication == null)
			sSOPAccessoryCommunication = new SOPAccessoryCommunication();

		return sSOPAccessoryCommunication;
	}

	@Override
	protected void resetSetup()
	{

	}

	@Override
	protected InputStream getInputStream()
	{
		return mInputStream;
	}

	@Override
	protected OutputStream getOutputStream()
	{
		return mOutputStream;
	}

	@Override
	protected void socketDidDisconnect()
	{
		// resetSetup is empty here, so the real cleanup is the disconnect call.
		resetSetup();
		disconnect();
	}

	@Override
	public void connect(SOPServerIdentifier serverIdentifier)
	{
		// Silently ignores a null identifier, an identifier without an accessory, or one whose
		// type is not Accessory.
		if (serverIdentifier != null && serverIdentifier.mAccessory != null)
		{
			if (serverIdentifier.getType() ==
					SOPServerIdentifier.ServerIdentifierType.Accessory)
			{
				openAccessory(serverIdentifier.mAccessory);
			}
		}
	}

	@Override
	public void disconnect()
	{
		closeAccessory();
	}

	@Override
	protected void logNetworkMessage(String networkMessagePrefix, SOPAccessoryType type)
	{
		// Types are matched by numeric value; a type not listed here logs nothing.
		if (type.getValue() == SOPAccessoryType.DeviceInformationAccessoryData.getValue())
			SIGNificantLog.d(DEBUG_TAG, networkMessagePrefix + ": DeviceInformationAccessoryData");
		else if (type.getValue() == SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData.getValue())
			SIGNificantLog.d(DEBUG_TAG, networkMessagePrefix + ": ExchangeEncryptionPublicKeyAccessoryData");
		else if (type.getValue() == SOPAccessoryType.EncryptedSignaturePacketAccessoryData.getValue())
			SIGNificantLog.d(DEBUG_TAG, networkMessagePrefix + ": EncryptedSignaturePacketAccessoryData");
		else if (type.getValue() == SOPAccessoryType.ClickableAreaClickedAccessoryData.getValue())
			SIGNificantLog.d(DEBUG_TAG, networkMessagePrefix + ": ClickableAreaClickedAccessoryData");
	}

	@Override
	public void findServers()
	{
		//this is done via usb - nothing to be done here
	}

	@Override
	public void removeAll()
	{
		//this is done via usb - nothing to be done here
	}

	/**
	 * Reuses the caller's msgId, while the other forward methods draw a fresh one from nextMsgId.
	 */
	public void forwardDeviceInformation(int msgId, DeviceInformation deviceInformation)
	{
		if (deviceInformation != null)
		{
			try
			{
				internalWriteContent(new SOPAccessoryContent(msgId,
						SOPAccessoryType.DeviceInformationAccessoryData,
						new DeviceInformationAccessoryData(deviceInformation)));
			}
			catch (Throwable ex)
			{
				SIGNificantLog.w(DEBUG_TAG,
						"Failed to forward device information to accessory:", ex);
			}
		}
	}

	/**
	 * The packet body is produced with mEncryption, so this is only useful after a successful
	 * exchangePublicKeys.
	 */
	public void forwardSignaturePacket(Packet signaturePacket)
	{
		if (signaturePacket != null)
		{
			try
			{
				internalWriteContent(new SOPAccessoryContent(nextMsgId(),
						SOPAccessoryType.EncryptedSignaturePacketAccessoryData,
						new EncryptedSignaturePacketAccessoryData(signaturePacket, mEncryption)));
			}
			catch (Throwable ex)
			{
				SIGNificantLog.w(DEBUG_TAG,
						"Failed to forward encrypted signature packet to accessory:", ex);
			}
		}
	}

	public void forwardClickableAreaClicked(AccessoryClickableArea clickableArea)
	{
		if (clickableArea != null)
		{
			try
			{
				internalWriteContent(new SOPAccessoryContent(nextMsgId(),
						SOPAccessoryType.ClickableAreaClickedAccessoryData,
						new ClickableAreaClickedAccessoryData(clickableArea)));
			}
			catch (Throwable ex)
			{
				SIGNificantLog.w(DEBUG_TAG,
						"Failed to forward clickable area to accessory:", ex);
			}
		}
	}

	/**
	 * The shared key is derived from the peer's coordinates first, then this side's coordinates
	 * are sent under the same msgId; if derivation throws, the exception is logged and no reply is
	 * written.
	 */
	public void exchangePublicKeys(int msgId, byte[] xParameterPublicKey, byte[] yParameterPublicKey)
	{
		if (mEncryption != null)
		{
			try
			{
				mEncryption.exchangePublicKey(xParameterPublicKey, yParameterPublicKey);

				Pair<byte[], byte[]> publicKey = mEncryption.getPublicKey();
				internalWriteContent(new SOPAccessoryContent(msgId,
						SOPAccessoryType.ExchangeEncryptionPublicKeyAccessoryData,
						new ExchangeEncryptionPublicKeyAccessoryData(publicKey.first,
								publicKey.second)));
			}
			catch (Throwable ex)
			{
				SIGNificantLog.w(DEBUG_TAG,
						"Failed to exchange public keys with accessory:", ex);
			}
		}
	}

	private void openAccessory(UsbAccessory usbAccessory)
	{
		if (usbAccessory != null)
		{
			try
			{
				UsbManager usbManager = (UsbManager)
						AppContext.mContext.getSystemService(Context.USB_SERVICE);

				// Returns null when the accessory cannot be opened, which leads to the full reset
				// in the else branch.
				mFileDescriptor = usbManager.openAccessory(usbAccessory);
				if (mFileDescriptor != null)
				{
					FileDescriptor fd = mFileDescriptor.getFileDescriptor();

					mInputStream = new FileInputStream(fd);
					mOutputStream = new FileOutputStream(fd);

					// Must be set before starting the reader, because run checks mConnected once
					// on entry and exits at once if it is false.
					mConnected = true;
					mStopConnecting = false;

					// The thread name includes the accessory model, which the reader's log lines
					// print.
					mAccessoryReadThread = new AccessoryReadTimerThread(usbAccessory.getModel());
					mAccessoryReadThread.start();
				}
				else
					closeAccessory();
			}
			catch (Exception ignored)
			{
				closeAccessory();
			}
		}
	}

	/**
	 * Called on failure paths as well, so every step tolerates fields that were never set.
	 */
	private void closeAccessory()
	{
		if (mInputStream != null)
		{
			try
			{
				mInputStream.close();
			}
			catch (IOException ignored)
			{
			}

			mInputStream = null;
		}

		if (mOutputStream != null)
		{
			try
			{
				mOutputStream.close();
			}
			catch (IOException ignored)
			{
			}

			mOutputStream = null;
		}

		if (mFileDescriptor != null)
		{

			try
			{
				mFileDescriptor.close();
			}
			catch (IOException ignored)
			{
			}

			mFileDescriptor = null;
		}

		// Interruption is only seen by the reader at its loop condition, after its current read
		// returns.
		if (mAccessoryReadThread != null)
			mAccessoryReadThread.interrupt();

		mConnected = false;
		mStopConnecting = true;
		// Discards any partial frame so a later connection cannot parse stale bytes as the start
		// of its first message.
		sByteBuffer = null;

		if (mAccessoryCommunicationDataReadListeners != null)
		{
			synchronized (mAccessoryCommunicationDataReadListeners)
			{
				mAccessoryCommunicationDataReadListeners.clear();
			}
		}
	}

	public void addAccessoryCommunicationDataReadListener(
			AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener)
	{
		if (mAccessoryCommunicationDataReadListeners != null && accessoryCommunicationDataReadListener != null)
		{
			synchronized (mAccessoryCommunicationDataReadListeners)
			{
				// Duplicates are ignored, so a listener is called at most once per message.
				if (!mAccessoryCommunicationDataReadListeners.contains(accessoryCommunicationDataReadListener))
					mAccessoryCommunicationDataReadListeners.add(accessoryCommunicationDataReadListener);
			}
		}
	}

	public boolean removeAccessoryCommunicationDataReadListener(
			AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener)
	{
		if (mAccessoryCommunicationDataReadListeners != null && accessoryCommunicationDataReadListener != null)
		{
			synchronized (mAccessoryCommunicationDataReadListeners)
			{
				// Returns false for a null listener or one that was not registered.
				return mAccessoryCommunicationDataReadListeners.remove(accessoryCommunicationDataReadListener);
			}
		}

		return false;
	}

	private class AccessoryReadTimerThread extends Thread
	{
		private AccessoryReadTimerThread(String usbDeviceName)
		{
			super(AccessoryReadTimerThread.class.getName() + "_" + usbDeviceName);

			// Daemon, so the reader does not keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run()
		{

			// Checked only once; the loop below then runs until end of stream or interruption.
			if (mConnected)
			{
				int readSize;
				// Each read takes at most 16384 bytes; longer messages are assembled over several
				// reads in sByteBuffer.
				byte[] buffer = new byte[16384];

				do
				{
					readSize = 0;

					try
					{
						// Returns -1 at end of stream, which ends the loop below.
						readSize = getInputStream().read(buffer);
					}
					catch (InterruptedIOException ex)
					{
						// A continue in a do-while jumps to the condition, so after a failed read
						// (readSize 0) the loop keeps reading unless the thread is interrupted.
						continue;
					}
					catch (Exception ex)
					{
						SIGNificantLog.w(DEBUG_TAG, "Failed to read data from accessory:",
								ex);
						continue;
					}

					int sizeRead = readSize;

					SIGNificantLog.d(DEBUG_TAG,
							Thread.currentThread().getName() + ": Read size available: " +
									sizeRead);

					if (sizeRead > 0)
					{
						//NOTE: all read data is collected in one byte array, the following loop
						// splits it into packages (12 byte header: msg id, type, body length)
						if (sByteBuffer == null)
						{
							//first read
							sByteBuffer = new byte[sizeRead];
							System.arraycopy(buffer, 0, sByteBuffer, 0, sizeRead);
						}
						else
						{
							//all read calls but the first one
							byte[] tmpBuffer = new byte[sByteBuffer.length + sizeRead];
							System.arraycopy(sByteBuffer, 0, tmpBuffer, 0, sByteBuffer.length);
							System.arraycopy(buffer, 0, tmpBuffer, sByteBuffer.length, sizeRead);

							sByteBuffer = tmpBuffer;
						}
					}

					// Extracts as many complete frames as are buffered. For example, with 20 bytes
					// buffered and a body length of 5 at offset 8, one 17-byte frame is consumed
					// and 3 bytes stay for the next read.
					while (sByteBuffer != null && sByteBuffer.length >= 12)
					{
						ByteBuffer prefixBuffer = ByteBuffer.wrap(sByteBuffer, 0,
								sByteBuffer.length);
						prefixBuffer.order(ByteOrder.LITTLE_ENDIAN);

						// All three header ints are little-endian, hence the order set just above.
						int dataSize = prefixBuffer.getInt(8);
						if (sByteBuffer.length >= dataSize + 12)
						{
							//we have a full package
							int msgId = prefixBuffer.getInt(0);
							int dataTypeValue = prefixBuffer.getInt(4);

							byte[] data = subArray(sByteBuffer, 12, dataSize);
							// wrap followed by array returns the same array, so this is the body
							// copied out by subArray.
							byte[] remainingBuffer = ByteBuffer.wrap(data).array();

							byte[] leftOverBuffer = null;
							int oldBufferLength = sByteBuffer.length;

							if (oldBufferLength != dataSize + 12)
							{
								//if there is data left, just store that for later use
								leftOverBuffer = subArray(sByteBuffer, dataSize + 12,
										oldBufferLength - 12 - dataSize);
								//store the left data
								leftOverBuffer = ByteBuffer.wrap(leftOverBuffer).array();
							}

							// Becomes null when the frame used up the whole buffer, so the next
							// read starts a fresh buffer.
							sByteBuffer = leftOverBuffer;

							//try to find the corresponding class to parse the rest of the data
							SOPAccessoryType dataType = SOPAccessoryType.fromValue(dataTypeValue);
							// The frame has already been removed from the buffer, so a frame of
							// unknown type is dropped and parsing moves on to the next one.
							if (dataType == null)
								continue;

							//create content from the raw byte data
							SOPAccessoryContent accessoryContent =
									new SOPAccessoryContent(msgId, dataType, remainingBuffer);

							if (mAccessoryCommunicationDataReadListeners != null)
							{
								try
								{
									AbstractAccessoryData accessoryData =
											accessoryContent.toAccessoryData();
									if (accessoryData != null)
									{
										ArrayList<AccessoryCommunicationDataReadListener> listeners;
										synchronized (mAccessoryCommunicationDataReadListeners)
										{
											// A snapshot lets callbacks add or remove listeners
											// without holding the lock or disturbing this
											// iteration.
											listeners = new ArrayList<>(mAccessoryCommunicationDataReadListeners);
										}
										for (AccessoryCommunicationDataReadListener accessoryCommunicationDataReadListener : listeners)
										{
											if (accessoryCommunicationDataReadListener != null)
											{
												accessoryCommunicationDataReadListener.onAccessoryCommunicationDataRead(
														msgId, accessoryData);
											}
										}
									}
								}
								catch (Exception ex)
								{
									// A parse or listener failure is logged for this message only;
									// later frames are still processed.
									SIGNificantLog.e(DEBUG_TAG,
											Thread.currentThread().getName() +
													": Read accessory data (msgID: '" + msgId +
													"'), but failed to parse: ", ex);
								}
							}
						}
						else
							break; //not a complete packet
					}
				}
				while ((readSize != -1) && !isInterrupted());
			}
		}
	}

	/**
	 * Called on the reader thread, once per registered listener for each successfully parsed
	 * message.
	 */
	public interface AccessoryCommunicationDataReadListener
	{
		<TAccessoryData extends AbstractAccessoryData>
		void onAccessoryCommunicationDataRead(int msgId, TAccessoryData accessoryData);
	}
}

/*
 * Finds signature servers on the local network and keeps a TCP connection to a chosen one.
 * findServers runs a UDP listen and a DNS-SD browse side by side. The UDP listen uses the
 * multicast group or a configured address, and both searches add valid SOPServerIdentifier entries
 * to the shared sServerIdentifiers list. connect clears the WLAN entries, restarts the search and
 * polls the list until the wanted server appears. doConnect then opens the socket and
 * authenticates, and on failure the whole search starts again. The single instance from
 * sharedInstance holds the sockets and the NSD listener, so discovery, connection and teardown all
 * act on the same state.
 */
package com.evberel.signonphone.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SOPLanCommunication extends SOPSocketCommunication {

	/**
	 * Created lazily by sharedInstance and then reused, because nothing in this class resets it.
	 */
	private static SOPLanCommunication sSOPLanCommunication;

	/**
	 * Port that server announcements arrive on, used both with the multicast group and with a
	 * unicast discovery address.
	 */
	private static final int SOP_UDP_PORT   = 5042;
	// accept ip's: 224.0.0.0 - 239.255.255.255
	// reserved for multicast: 224.0.0.0 - 224.0.0.255
	private static final String   SOP_MULTICAST_IP = "224.5.6.7";
	private static final String SOP_SERVICE_TYPE = "_sop._tcp.";

	private static String  DEBUG_TAG = "SOPLanCommunication";

	/**
	 * TCP connection to the chosen server; doConnect replaces it on each reconnect, and
	 * getInputStream and getOutputStream read from it.
	 */
	private Socket 			  mTCPSocket;
	/**
	 * UDP socket of the running search; it is null when nothing is listening, and
	 * closeUdpConnection uses that to skip its cleanup.
	 */
	private MulticastSocket mClientSocket = null;
	/**
	 * Listener of the current NSD browse; stopServiceDiscovery must pass the same instance that
	 * discoverServices got, so it is replaced only after the previous browse was stopped.
	 */
	private NsdManager.DiscoveryListener mDiscoveryListener;
	private NsdManager        mNsdManager = null;

	public static SOPLanCommunication sharedInstance() {
		if (sSOPLanCommunication == null) {
			sSOPLanCommunication = new SOPLanCommunication();
		}
		return sSOPLanCommunication;
	}

	// Prevent instantiating this class
	private SOPLanCommunication() {}
	
	@Override
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void findServers() {
		// The UDP search runs on its own thread because receive blocks; mFindServerPending makes a
		// second call return while a search is still listening.
		new Thread(new Runnable() {
			@SuppressLint("MissingPermission")
            @Override
			public void run() {
				SIGNificantLog.d(DEBUG_TAG, "findServers: start");
				if (mFindServerPending) {
					SIGNificantLog.d(DEBUG_TAG, "findServers: already started");
					return;
				}
				mFindServerPending = true;
				if (sServerIdentifiers == null) {
					sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
				}
				
				WifiManager.MulticastLock multicastLock = null; 			
				try {
					InetAddress discoveryAddress = getDiscoveryAddress();
					// A unicast address from the setting (e.g. loopback) is listened on directly
					// instead of joining the multicast group.
					mClientSocket = discoveryAddress.isMulticastAddress() ? new MulticastSocket(SOP_UDP_PORT)
							: new MulticastSocket(new InetSocketAddress(discoveryAddress, SOP_UDP_PORT));
					// Each receive waits at most SOP_CONNECT_TIMEOUT seconds; if no packet comes
					// it throws SocketTimeoutException, which ends the loop through the catch
					// below.
					mClientSocket.setSoTimeout(SOP_CONNECT_TIMEOUT * 1000);
					if (discoveryAddress.isMulticastAddress()) {
						mClientSocket.joinGroup(discoveryAddress);
					}
					  				
	                WifiManager wm = (WifiManager) AppContext.mCurrentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	                if (wm != null) {
	                	// Android drops multicast packets unless a multicast lock is held, so the
	                	// lock is held for the whole listen and released in finally.
	                	multicastLock = wm.createMulticastLock("multicastlock"); 
	                	if (multicastLock != null) {
	    	                multicastLock.setReferenceCounted(true); 	                	
		                	SIGNificantLog.d(DEBUG_TAG, "findServers: Lock multicast");
		                    multicastLock.acquire(); //lock to receive messages sent to multicast group	
	                	} else {
		                    SIGNificantLog.e(DEBUG_TAG, "MulticastLock is null!", null);
	                	}
	                } else {
	                    SIGNificantLog.e(DEBUG_TAG, "WifiManager is null!", null);
	                }		
	                
					// The deadline is checked between packets, so a steady stream of announcements
					// cannot keep the search running much longer than SOP_CONNECT_TIMEOUT seconds.
					long        deadlineMillis = System.currentTimeMillis() + SOP_CONNECT_TIMEOUT * 1000;
					while(System.currentTimeMillis() < deadlineMillis) {					
						// A fresh 128-byte buffer for each packet; DatagramPacket cuts longer
						// announcements at 128 bytes.
						byte[]         receiveMessage = new byte[128];
						DatagramPacket datagramPacket = new DatagramPacket(receiveMessage, receiveMessage.length);		
						mClientSocket.receive(datagramPacket); // wait for the incoming message
						
						int messageLength;
						// The text ends at the first zero byte or at the buffer end, so "abc"
						// followed by a zero gives "abc", and a payload that starts with zero
						// gives an empty string.
						for(messageLength = 0; messageLength < receiveMessage.length; messageLength++) {
							if (receiveMessage[messageLength] == 0) {
								break;
							}
						}
						String message = new String(receiveMessage, 0, messageLength);						
						SIGNificantLog.d(DEBUG_TAG, "findServers: Receive data: " + message);					
						if (message.length() != 0) { 
							// The sender's IP becomes the host, SOPServerIdentifier parses the
							// text, and only entries it marks valid are added.
							SOPServerIdentifier serverIdentifier = new SOPServerIdentifier(datagramPacket.getAddress().getHostAddress(), message);
							if (serverIdentifier.mValidServiceIdentifier) {
								addServerIdentifier(serverIdentifier, false);
							}
						} else {
							SIGNificantLog.e(DEBUG_TAG, "findServers: No message received from UDP", null);
						} 
					}
				} catch (Exception e) {
					// A timeout ends the search normally; anything else is logged.
					if (!(e instanceof SocketTimeoutException)) {
						SIGNificantLog.e(DEBUG_TAG, "findServers: UDP discovery failed", e);
					}
				} finally {
					if( multicastLock != null ) {
						multicastLock.release();
					}

					// Runs on every exit path: it closes the socket, clears mFindServerPending so
					// a new search can start, and refreshes the UI lists.
					closeUdpConnection();					
				}
				
			}
		}).start();

                // The DNS-SD browse runs alongside the UDP listen; any earlier browse is stopped
                // first so the listener field can be replaced.
                new Thread(new Runnable() {
                        public void run(){

                                try{
                                        stopServiceDiscovery();
                                        mNsdManager = (NsdManager) AppContext.mCurrentActivity.getSystemService(Context.NSD_SERVICE);
                                        initializeDiscoveryListener();
                                        try {
                                                mNsdManager.discoverServices(SOP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                } catch (Exception e) {
                                        
                                }

                        }
                }).start();

		   // A Handler created with no arguments binds to the looper of the calling thread, so it
		   // is built on the UI thread; the browse is stopped after SOP_SEARCH_SERVICE_TIMEOUT
		   // seconds.
		   AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopServiceDiscovery();
                    }
                }, SOP_SEARCH_SERVICE_TIMEOUT * 1000);
            }
        });

	}
	
	@SuppressLint("NewApi")
	private void initializeDiscoveryListener() {
		mDiscoveryListener = new NsdManager.DiscoveryListener() {
			
			@Override
			public void onDiscoveryStopped(String serviceType) {
				SIGNificantLog.d(DEBUG_TAG, "Discovery stopped: "+ serviceType);
			}
			
			@Override
			public void onDiscoveryStarted(String regType) {
				SIGNificantLog.d(DEBUG_TAG, "Service discovery started");
				
			}
			
			@Override
			public void onServiceLost(NsdServiceInfo service) {
				SIGNificantLog.d(DEBUG_TAG, "service lost" + service);
			}
			
			@Override
			public void onServiceFound(NsdServiceInfo service) {
				SIGNificantLog.d(DEBUG_TAG, "Service discovery success" + service);
                // A type that does not match is only logged; the service is still resolved, and
                // SOPServerIdentifier decides whether to accept it.
                if (!service.getServiceType().equals(SOP_SERVICE_TYPE)) {
                	SIGNificantLog.d(DEBUG_TAG, "Unknown Service Type: " + service.getServiceType());			            
                }  
                mNsdManager.resolveService(service, new MyResolveListener());
			}
			
			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				SIGNificantLog.e(DEBUG_TAG, "Discovery failed: Error code:" + errorCode, null);
				
			}
			
			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				SIGNificantLog.e(DEBUG_TAG, "Discovery failed: Error code:" + errorCode, null);
			}
		};
	};
	
	@SuppressLint("NewApi")
	public void stopServiceDiscovery() {
		if (mNsdManager != null) {
			try {
				mNsdManager.stopServiceDiscovery(mDiscoveryListener);
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	@SuppressLint("NewApi")
	private class MyResolveListener implements NsdManager.ResolveListener {

		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			SIGNificantLog.e(DEBUG_TAG, "Resolve failed" + errorCode, null);
		}

		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			SIGNificantLog.d(DEBUG_TAG, "Resolve Succeeded. " + serviceInfo);

			// The service name followed by the service type forms the text that
			// SOPServerIdentifier parses, in place of a UDP announcement.
			String hostSource = serviceInfo.getServiceName() + serviceInfo.getServiceType(); 
			SOPServerIdentifier serverIdentifier = new SOPServerIdentifier(serviceInfo.getHost().getHostAddress(), hostSource);
			if (serverIdentifier.mValidServiceIdentifier) {
				addServerIdentifier(serverIdentifier, false);
			}
		}
	}

	@Override
	public void disconnect() {
		super.disconnect();
		closeUdpConnection();
	}

	@SuppressLint("NewApi")
	public void closeUdpConnection() {
		try {
			if (mClientSocket != null) {
				mFindServerPending = false;
				InetAddress discoveryAddress = getDiscoveryAddress();
				if (discoveryAddress.isMulticastAddress()) {
					mClientSocket.leaveGroup(discoveryAddress);
				}
				mClientSocket.close();
				mClientSocket = null;
			}		
		} catch (Exception ex) {
			// ignore
		} finally {
			updateTableViews(true);
		}
	}
	
	/**
	 * The address UDP discovery listens on: the sop_discovery_address setting, or the multicast
	 * group when the setting is empty.
	 */
	private static InetAddress getDiscoveryAddress() throws UnknownHostException {
		String address = AppContext.mResources.getString(R.string.sop_discovery_address);
		return InetAddress.getByName(TextUtils.isEmpty(address) ? SOP_MULTICAST_IP : address);
	}

	/**
	 * Returns to the idle state before a new attempt: clears the search and connection flags,
	 * closes the UDP socket, drops the shared receive buffer and closes an open signature view.
	 * The TCP socket is left untouched.
	 */
	protected void resetSetup() {
		mFindServerPending = false;
		mConnected = false;
		if (mClientSocket != null) {
			mClientSocket.close();
		}
		mClientSocket = null;
		SOPLocalCommunication.sByteBuffer = null;
		if (AppContext.mCurrentActivity instanceof SOPCaptureSignature) {
			((SOPCaptureSignature) AppContext.mCurrentActivity).closeSignatureView();
		}
	}	
	
	@Override
	public void removeAll() {
		if (sServerIdentifiers == null) {
			return;
		}
		List<SOPServerIdentifier> serverIdentifiersToKeep = new ArrayList<SOPServerIdentifier>();
		for (int i = 0; i < sServerIdentifiers.size(); i++) {
			if (sServerIdentifiers.get(i).getType() != SOPServerIdentifier.ServerIdentifierType.WLAN) {
				serverIdentifiersToKeep.add(sServerIdentifiers.get(i));
			}
		}
		sServerIdentifiers = serverIdentifiersToKeep;
	}
	
	@Override
	public void connect(final SOPServerIdentifier serverIdentifier) {
		new Thread(new Runnable() {
			public void run() {

				// Polls counter times, waiting SOP_CONNECT_TIMEOUT*1000/steps ms each time; a
				// timeout of 10 s gives 5 polls of 2000 ms, about the full timeout.
				float counter = SOP_CONNECT_TIMEOUT * 0.5f;	//2s steps until SOP_CONNECT_TIMEOUT
				float steps = counter;
				if (mConnected) {
					SIGNificantLog.e(DEBUG_TAG, "connect: Already connected", null);
				}
				// The list is cleared before searching so an entry left from an earlier search
				// cannot be matched.
				removeAll();
				findServers();
				while (counter != 0 && !mStopConnecting) {
					SIGNificantLog.d(DEBUG_TAG, "Searching clients...");
					if (sServerIdentifiers != null) {
						int count = sServerIdentifiers.size();
						for (int a = 0; a < count; a++) {
							SOPServerIdentifier foundIdentifier = sServerIdentifiers.get(a);
							// On a match both searches are stopped and the identifier is saved to
							// file before the TCP connect.
							if (foundIdentifier.equals(serverIdentifier)) {
								stopServiceDiscovery();
								closeUdpConnection();
								SOPFileHandler.saveServiceIdentifierToFile(foundIdentifier);
								doConnect(foundIdentifier);
								return;
							}
						}
					}
					try {
						Thread.sleep((int) (SOP_CONNECT_TIMEOUT * 1000 / steps));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					counter -= 1.0f;
				}
				// When no match turns up in time, the problem solver is shown. Unless stopping was
				// requested, the setup is reset and a new connect thread runs the whole search
				// again.
				if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
					((SOPDesktopActivity) AppContext.mCurrentActivity).showProblemSolver(true);
				}
				mConnected = false;
				if (!mStopConnecting) {
					resetSetup();
					connect(serverIdentifier);
				} else {
					disconnect();
				}
			}
		}).start();
	}

	private void doConnect(SOPServerIdentifier serverIdentifier) {
		if (mStopConnecting) {
			resetSetup();
			return;
		}
		try {
			String hostName = serverIdentifier.getHostName();
			// The identifier's service field carries the TCP port as decimal text; a non-numeric
			// value throws and lands in the catch, which restarts the search.
			int port = Integer.parseInt(serverIdentifier.getService());
			SIGNificantLog.d(DEBUG_TAG, "Connect to host: " + hostName + " and port: "
							+ port);
			SocketAddress sockaddr = new InetSocketAddress(hostName, port);
			mTCPSocket = new Socket();
		
			String result = null;
			// authenticate_V1 is repeated while it returns null or "Reconnect". On "Reconnect" the
			// socket is torn down and a new one is connected, because a closed Socket cannot
			// connect again.
			while (!mStopConnecting && ((result == null) || result.equals("Reconnect"))) {
				if ((result != null) && result.equals("Reconnect")) {
					SIGNificantLog.e(DEBUG_TAG, "DoConnect again by reopening socket", null);
					mTCPSocket.shutdownInput();
					mTCPSocket.shutdownOutput();
					mTCPSocket.close();
					mTCPSocket = new Socket();
				}
				if (!mTCPSocket.isConnected()) {
					mTCPSocket.connect(sockaddr, SOP_CONNECT_TIMEOUT * 1000);
				}
				SIGNificantLog.d(DEBUG_TAG, "isConnected: " + mTCPSocket.isConnected());
				mConnected = mTCPSocket.isConnected();
				result = authenticate_V1(getHostName());
			}
		} catch (Exception ex) {
			if (mTCPSocket != null) {
				try {
					mTCPSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Any failure closes the socket and restarts discovery through connect, which runs on
			// a new thread.
			connect(serverIdentifier);
			if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
				((SOPDesktopActivity) AppContext.mCurrentActivity).showProblemSolver(true);
			}
		}
	}

	@Override
	protected void socketDidDisconnect() {
		// Resets state and stops the connecting display, then closes the socket streams. If the
		// desktop screen allows reconnecting, it starts a new connection through its connect
		// action.
		this.resetSetup();
		this.stopUIRepresentationConnectingTo();

		try {
			mConnected = false;
			if (mTCPSocket != null) {
				if (mTCPSocket.isConnected()) {
					mTCPSocket.getInputStream().close();
					mTCPSocket.getOutputStream().close();
					mTCPSocket.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
			SOPDesktopActivity desktopActivity = (SOPDesktopActivity) AppContext.mCurrentActivity;
			if (desktopActivity.mReconnectAllowed) {
				desktopActivity.onConnectClicked();
			}
		}
	}
	
	/**
	 * Works only after doConnect has created mTCPSocket.
	 */
	protected InputStream getInputStream() throws IOException {
		return mTCPSocket.getInputStream();
	}
	
	protected OutputStream getOutputStream() throws IOException {
		return mTCPSocket.getOutputStream();
	}
}

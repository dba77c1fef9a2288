/*
 * Runs one connection to a streaming server on its own thread. It resolves the server address,
 * connects a non-blocking SocketChannel through a Selector, then sends bytes from FileCache's
 * cache files while reading incoming packets. The address comes from a signed HTTP query returning
 * JSON when cloudUrl is set, and otherwise from a UDP query to host and port, which is skipped
 * when host is null and vsAddress is preset. Those fields must be filled before run starts.
 * FileCache.writePacket calls requestWrite to arm OP_WRITE, and flushSendBuffer falls back to
 * OP_READ when the cache is empty. On error, timeout or closure the loop ends, the channel is
 * closed, errorCode goes to the handler, and the cache is reset.
 */
package cn.com.zalviza.core;

import android.util.Log;

import cn.com.zalviza.security.utils.SignatureUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

final class VsConnectionThread implements Runnable {
	private SocketChannel channel = null;
	/**
	 * Holds cache bytes the socket has not yet taken; position to limit is the pending range. Each
	 * refill reads at most 8192 bytes.
	 */
	private ByteBuffer sendBuffer = ByteBuffer.allocate(8192);
	private ByteBuffer recvBuffer = ByteBuffer.allocate(1024);
	private FileCache cache = null;
	
	private final String logTag = "Connection";
	/**
	 * Set only by markConnected after finishConnect succeeds. FileCache reads it through
	 * isConnected to decide whether to cache packets at all.
	 */
	private boolean connected = false;
	/**
	 * Bytes written since rateWindowStart feed sendRate, in bytes per second, which is recomputed
	 * about once a second.
	 */
	private long rateWindowStart = 0;
	private long bytesInRateWindow = 0;
	private long totalBytesSent = 0;
	private int sendRate = 0;
	
	private static VsConnectionThread instance = null;
	private boolean running = false;
	/**
	 * Milliseconds without activity allowed once connected; 0 or less disables the check. connect
	 * raises positive values below 12000 to 12000.
	 */
	static int networkTimeout = 0;
	/**
	 * Refreshed when the event loop starts, when a packet is completed and when a write sends at
	 * least one byte.
	 */
	private long lastActivityTime = 0;
	
	private VsConnectionThread() {}
	/**
	 * Creates the shared instance on first use and then always returns it.
	 */
	static VsConnectionThread getInstance() {
		if(instance == null) {
			instance = new VsConnectionThread();
		}
		return instance;
	}
	
	final boolean isConnected() { return connected; }
	final boolean isRunning() { return running; }
	
	/**
	 * Target server: set by queryPsServer or fetchVsInfo, or preset for a direct connection.
	 */
	String vsAddress;
	int vsPort;
	int sendBufferSize;
	
	/**
	 * host and port are used by the UDP query, cloudUrl selects the HTTP query instead, and
	 * serviceCode goes to both.
	 */
	String host;
	int port;
	String cloudUrl;
	String serviceCode;
	
	/**
	 * Builds a type 0x012D query with uint16 field 1 = 10, uint32 field 2 = 220 and the service
	 * code string in field 0x12, and sends it over UDP. From the reply it takes the IP (field 5)
	 * and port (field 3) into vsAddress and vsPort. A negative version in field 7 fails the query.
	 * One fixed host name is refused with a hint to use the cloud route.
	 */
	private boolean queryPsServer(String hostPs, int portPs, String strServiceCode) {
		if("ps.streamhost.example".equals(hostPs)) {
			Log.e("Connection", "connect failed,please use connectCloud to connect to streamhost");
			return false;
		}
		if(hostPs == null && vsAddress != null) {  // direct connect VS
			return true;
		}

		// prepare to query PS
		Packet C2Pkt = new Packet();
		PacketField opt;

		// build client query packet
		C2Pkt.setType((short)0x012D);
		opt = new PacketField();
		opt.setUint16(0x01, (short)10);
		C2Pkt.addOption(opt);
		
		opt = new PacketField();
		opt.setUint32(0x02, 220);
		C2Pkt.addOption(opt);
		
		opt = new PacketField();
		opt.setString(0x12, strServiceCode);
		C2Pkt.addOption(opt);
		
		// update length of packet
		C2Pkt.updateLength();

		// send packet to PS server, waiting for reply packet
		int queryTimes = 10;
		// queryFailed stays true unless a reply arrives.
		boolean queryFailed = true;
		DatagramPacket recvPkt = null;
		// A fresh socket is used for each of the 10 attempts; with 1-second receive timeouts, the
		// worst case waits about 10 seconds.
		for(int idx = 0; idx < queryTimes; ++idx) {
			DatagramSocket sendSocket = null;
			try {
				// send()
				Log.d(logTag, String.format("ps %s:%d", hostPs, portPs));
				sendSocket = new DatagramSocket();
				sendSocket.setSoTimeout(1000);
				DatagramPacket sendPkt = new DatagramPacket(C2Pkt.toBytes(), C2Pkt.getLength(),
						InetAddress.getByName(hostPs), portPs);
				sendSocket.send(sendPkt);
				
				// receive reply
				byte recvBuf[] = new byte[256];
				recvPkt = new DatagramPacket(recvBuf, recvBuf.length);
				// Blocks at most 1000 ms because of setSoTimeout; a timeout is caught below and
				// the next attempt starts.
				sendSocket.receive(recvPkt);
				
				queryFailed = false;
				break;
			}
			catch(SocketTimeoutException e1) {
				Log.e(logTag, String.format("Recv message from PS timeout: %s times: %d/%d", 
						e1.getMessage(), idx, queryTimes));
			}
			catch(Exception e) {
				Log.e(logTag, "Query PS failed: " + e.getMessage());
				e.printStackTrace();
			}
			finally {
				// The finally block closes the socket after every attempt, including the
				// successful one.
				if(sendSocket != null) sendSocket.close();
			}
		}
		if(queryFailed) {
			Log.e(logTag, "Query PS timeout ");
			return false;
		}

		// parse reply packet
		Packet S2CPkt = Packet.parse(recvPkt.getData(), recvPkt.getLength());
		// Only the received length of the 256-byte buffer is parsed, so a longer reply is cut
		// short.
		if(S2CPkt == null) {
			Log.e(logTag, "PS2C pkt parse failed");
			return false;
		}

		PacketField f;
		f = S2CPkt.findOption(4);
		String str = f.getString();
		Log.i(logTag, String.format("PS said: %s", str));

		f = S2CPkt.findOption(5);
		String vsIp = f.getString();
		int vsPortValue = S2CPkt.findOption(3).getIntValue();
		Log.i(logTag, String.format("VS IP: %s PORT: %d", vsIp, vsPortValue));

		int clientVer = S2CPkt.findOption(7).getIntValue();
		// A negative version rejects the client; otherwise the required version and update URL are
		// only logged.
		if(clientVer < 0) {
			Log.e(logTag, "Client version not match! ");
			return false;
		}
		else {
			str = S2CPkt.findOption(8).getString();
			Log.i(logTag, String.format("Need version: %d Update url: %s", clientVer, str));
		}

		// SMS gateway
		str = S2CPkt.findOption(16).getString();
		Log.i(logTag, String.format("SMS GW:", str));
		
		vsAddress = vsIp;
		vsPort = vsPortValue;
		return true;
	}
	
	private String httpGetSigned(String httpUrl, String serviceCode, String appKey) {
		String result = null;
		if(httpUrl == null || "".equals(httpUrl) || !httpUrl.contains("/api/20140928/")) {
			Log.e(logTag, "http_api_url can't null");
			return null;
		}
		
		try {
			// format of url: "http://host/api/20140928/..."
			String address = httpUrl.substring("http://".length()).split("/")[0];
			String timestamp = SignatureUtils.getTimeStamp(address, serviceCode);
			int idx = httpUrl.indexOf("/", 8);
			String path = httpUrl.substring(idx);
			// The query string is appended after the path is taken, so the signed path has no
			// query string. The version and platform part is signed separately below.
			String params = "?service_code=" + serviceCode + "&version=" + Manager.getSdkVersion() + "&platform=10";
			httpUrl += params;
			
			String signature = SignatureUtils.getSignature(appKey, path, serviceCode,
					"&version=" + Manager.getSdkVersion() + "&platform=10", timestamp);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet();
			get.setHeader("xvs-timestamp", timestamp);
			get.setHeader("xvs-signature", signature);
			get.setURI(new URI(httpUrl));
			HttpResponse response = httpClient.execute(get);
			BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		
			StringBuffer total = new StringBuffer("");
			String line;
			// readLine drops line breaks; this does not affect JSON parsing of the joined text.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			result =  total.toString();
		}catch (Exception e) {
			errorCode = -11;  // can't connect to cloud
			Log.e(logTag, "can't connect to cloud");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * ret 0 yields address, name and port. A non-zero ret becomes errorCode. A missing key or bad
	 * JSON gives -12, and no response body gives -13. The app key passed to the signer is derived
	 * from serviceCode.
	 */
	private boolean fetchVsInfo(String httpUrl) {
		String jsonStr = httpGetSigned(httpUrl, serviceCode, serviceCode + "-150918_");
		if(jsonStr != null) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				int ret = json.getInt("ret");
				if(ret == 0) {
					vsAddress = json.getString("address");
					String vs_name = json.getString("name");
					Log.i(logTag, "connect to server " + vs_name);
					vsPort = json.getInt("port");
				} else {
					errorCode = ret;
					return false;
				}
			} catch (JSONException e) {
				errorCode = -12; // "connect Cloud json parse error";
				Log.e(logTag, "connect Cloud json parse error");
				e.printStackTrace();
				return false;
			}
		} else {
			errorCode = -13; // "can't get vs info"
			Log.e(logTag, "can't get vs info");
			return false;
		}
		return true;
	}
	
	/**
	 * Opened in run and closed in closeConnection.
	 */
	private Selector selector = null;
	/**
	 * When already true, run skips the address lookup and connects straight to the current
	 * vsAddress and vsPort.
	 */
	boolean connectOk = false;
	
	/**
	 * If the lookup fails, the thread goes straight to the quit path with whatever errorCode the
	 * lookup left.
	 */
	@Override public final void run() {
		Thread.currentThread().setName("Connection");
		
		try { Thread.sleep(100); } catch (Exception e) { }  // sleep 100ms
		if(!connectOk) {
			if(cloudUrl != null) {
				connectOk = fetchVsInfo(cloudUrl);
			} else {
				connectOk = queryPsServer(host, port, serviceCode);
			}
		}
		
		if(connectOk) {
			// open selector
			try {
				selector = Selector.open();
			} catch (Exception e) {
				Log.e(logTag, "Exception when selector open or register: " + e.getMessage());
				// This failure returns early, so onDisconnected is not called and the cache is not
				// reset.
				Manager.getHandler().onConnectFail(-7);
				return;
			}
			
			// connect to vs
			try {
				connect(vsAddress, vsPort, sendBufferSize);
			} catch (Exception e) {
				// Clearing running skips the event loop, so the quit path reports -6.
				Log.e(logTag, String.format("connect vs(%s:%d) failed, e:",vsAddress,vsPort,e.toString()));
				errorCode = -6;
				running = false;
			}
			
			// event loop
			lastActivityTime = System.currentTimeMillis();
			while(running) {
				try {
					// The 500 ms limit lets the timeout check run at least twice a second even
					// with no events.
					int n = selector.select(500);
					if(n > 0) {
						Iterator<SelectionKey> it = selector.selectedKeys().iterator();
						while(it.hasNext()) {
							SelectionKey key = it.next();
							// Removing the key from the selected set stops it being handled again
							// on the next select.
							it.remove();
							try {
								if(key.isValid() && key.isConnectable()) {
									Log.i(logTag, "connectable...");
									try {
										// continue skips the read and write checks for this key
										// until the next select.
										if(channel.finishConnect()) {
											Log.i(logTag, "connected");
											if(!connected) { markConnected(); }
											continue;
										} else {
											Log.i(logTag, "connect failed");
											// A false result is treated like an I/O error: the
											// outer catch cancels the key and stops the loop.
											throw new Exception("connect failed");
										}
									} catch (IOException e) {
										Log.i(logTag, "connect exception: " + e.toString());
										throw e;
									}
								}
								if(key.isValid() && key.isReadable()) {
									if(!connected) { markConnected(); Log.i(logTag, "readable"); }
									
									if(connected) {
										Log.i(logTag, "try recv");
										// errorCode is overwritten with readFrom's result: 0 means
										// a complete packet and a negative value means the
										// connection closed. Other values leave receivePacket as
										// it is for the next readable event.
										errorCode = receivePacket.readFrom(channel);
										if(errorCode == 0) { // packet complete
											lastActivityTime = System.currentTimeMillis();
											// The handler gets the shared static packet, and its
											// contents are cleared right after the callback
											// returns.
											Manager.getHandler().onPacketReceived(receivePacket);
											Log.i(logTag, "recv pakcet: " + receivePacket.getType());
											receivePacket.reset();
										} else if(errorCode < 0) { // connection closed.
											running = false;
										}
									} else {
										running = false;
									}
								}
								if(key.isValid() && key.isWritable()) {
									if(!connected) { markConnected(); }
									
									// Writable events keep coming until flushSendBuffer finds the
									// cache empty and re-registers for reads only.
									flushSendBuffer();
								}
							}
							catch(Exception e) {
								key.cancel();
								e.printStackTrace();
								Log.i(logTag, "process network exception: " + e.getMessage());
								running = false;
								break;
							}
						}
					}

					// check timeout
					int timeout = connected ? networkTimeout : 10000;
					if(timeout > 0 && System.currentTimeMillis() - lastActivityTime > timeout) {
						Log.w(logTag, "network timeout");
						errorCode = -9; // network timeout
						break;
					}
				} catch(Exception e) {
					Log.e(logTag, "Exception when selector:" + e.getMessage());
					break;
				}
			}
		}
		
		// quit...
		closeConnection();
		// These flags are cleared even if closeConnection returned early because there was no
		// channel.
		running = false;
		connected = false;
		Manager.getHandler().onDisconnected(errorCode);
		// Deletes the remaining cache files, so data not yet sent is dropped.
		FileCache.getInstance().reset(); // reset cache
		Log.d(logTag, "Connection thread quit...");
	}
	
	/**
	 * Whichever event comes first may call this, because a readable or writable event can arrive
	 * before the connectable one. Setting position and limit to 0 leaves sendBuffer empty, so the
	 * first flush refills it from the cache.
	 */
	private void markConnected() throws IOException {
		if(connected) return;
		if(!channel.finishConnect()) {
			return; // skip this event
		}
		connected = true;
		cache = FileCache.getInstance();
		bytesInRateWindow = 0;
		sendRate = 0;
		recvBuffer.clear();
		sendBuffer.position(0);
		sendBuffer.limit(0);
		Manager.getHandler().onConnected();
		Log.i(logTag, "connected");
	}
	
	final int getSendRate() { if(connected) return sendRate; else return 0; }

	final long getTotalBytesSent() { return totalBytesSent; }
	
	final void resetTotalBytesSent() { totalBytesSent = 0; }
	
	/// returns 0 indicate nothing sent.
	private int flushSendBuffer() throws IOException {
		// Reads from the cache only when sendBuffer is empty. A read of 0 or -1 re-registers for
		// reads only, so writable events stop until requestWrite arms them again. One write may
		// take part of the buffer; the rest waits for the next writable event.
		if(!connected) { return 0; }
		if(!sendBuffer.hasRemaining()) { // refill the buffer from cache
			sendBuffer.clear();
			int n = cache.readCacheData(sendBuffer.array());
			if(n > 0) {
				sendBuffer.limit(n);
			} else {
				try {
					// Registering a channel that is already registered only changes the interest
					// set of its existing key.
					channel.register(selector, SelectionKey.OP_READ);
				} catch (Exception e) {
					Log.i(logTag, "pause write exception: " + e.toString());
				}
				sendBuffer.limit(0);
			}
		}
		int nWritten = 0;
		if(sendBuffer.hasRemaining()) {
			nWritten = channel.write(sendBuffer);
			bytesInRateWindow += nWritten;
			totalBytesSent += nWritten;
			long current = System.currentTimeMillis();
			if(nWritten > 0) { // update activity time
				lastActivityTime = current;
			}
			// For the first write after connect, rateWindowStart is 0, so the first window spans
			// the whole clock value and gives a rate near 0. After that, 300000 bytes over 1200 ms
			// gives 250000 bytes per second.
			if(current - rateWindowStart > 1000) {
				sendRate = (int)(bytesInRateWindow * 1000 / (current - rateWindowStart));
				rateWindowStart = current;
				bytesInRateWindow = 0;
			}
		}
		return nWritten;
	}
	
	/**
	 * receivePacket is one static packet that collects partial reads across events. errorCode
	 * keeps the last failure code and is passed to onDisconnected.
	 */
	static Packet receivePacket = new Packet();
	int errorCode = 0;
	
	/**
	 * Reuses an existing channel or opens one, and starts a non-blocking connect. Registering for
	 * all validOps lets the first connect, read or write event finish the connection. Sets running
	 * so run's loop starts.
	 */
	private void connect(final String host, final int port, final int sendBufSize) throws IOException {
		if(channel == null) {
			channel = SocketChannel.open();
		}
		channel.configureBlocking(false);
		if(sendBufSize > 0) {
			channel.socket().setSendBufferSize(sendBufSize);
		}
		Log.i(logTag, "Send buff size: " + channel.socket().getSendBufferSize());
		channel.connect(new InetSocketAddress(host, port));
		running = true;
		connected = false;
		rateWindowStart = 0;
		bytesInRateWindow = 0;
		sendRate = 0;
		// Example: a networkTimeout of 5000 becomes 12000, while 0 stays 0 and leaves the check
		// off.
		if(networkTimeout < 12000 && networkTimeout > 0) {
			networkTimeout = 12000;
		}
		if(channel == null) {
			Log.e(logTag, String.format("connect vs(%s:%d) failed", host, port));
			errorCode = -8; // connect failed
			running = false;
		} else {
			// Needs the selector opened in run before connect is called.
			channel.register(selector, channel.validOps());
		}
	}
	
	/**
	 * Clearing running and closing the selector also ends run's event loop when called from
	 * another thread; run's own later call then returns early because channel is null.
	 */
	final void closeConnection() {
		if(channel == null) { return; }
		connected = false;
		running = false;
		try {
			channel.close();
			selector.close();
		} catch(Exception e) {
			Log.w(logTag, "Exception when close connection:" + e.getMessage());
		}
		channel = null;
		selector = null;
		bytesInRateWindow = 0;
		sendRate = 0;
		Log.i(logTag, "connection closed");
	}
	
	/**
	 * FileCache.writePacket calls this after every write. Adding OP_WRITE and waking the selector
	 * makes select return at once instead of waiting up to 500 ms.
	 */
	final void requestWrite() {
		if(!connected || channel == null || selector == null) return;
		try {
			channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		} catch (Exception e) {
			Log.w(logTag, "notify write exception: " + e.toString());
		}
		selector.wakeup();
	}
}

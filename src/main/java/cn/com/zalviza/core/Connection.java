/*
 * Keeps one background network session that first learns a video server address, either from a
 * signed HTTP API reply or from a UDP query to a PS server, and then opens a non-blocking TCP
 * channel to it and drives a selector loop. Readable keys feed complete packets to the Manager
 * handler through tryReceive. Writable keys drain FileCache chunk by chunk through outBuffer in
 * trySend, and notifyWrite turns write interest back on when it was switched off. The address,
 * port, service code and buffer fields must be set before run. When the loop ends, run closes the
 * channel, reports netErrorNo through doConnectFail and resets FileCache.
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

final class Connection implements Runnable {

	private SocketChannel sChannel = null;
	/**
	 * trySend pops cache data straight into this buffer's backing array; the limit marks how much
	 * of the current chunk is valid.
	 */
	private ByteBuffer outBuffer = ByteBuffer.allocate(8192);
	private ByteBuffer inBuffer = ByteBuffer.allocate(1024);
	private FileCache cache = null;
	private final String TAG = "Connection";

	private boolean connected = false;
	private long last_ts = 0; // to calculate speed
	private long sent_bytes_of_ts = 0; // to calculate speed
	private long bytes_sent_sum = 0; // total bytes sent
	private int send_speed = 0; //过去一秒的发送码率， 单位是B/s
	private static Connection instance = null;
	private boolean running = false;
	/**
	 * Milliseconds of allowed silence once connected; 0 turns the check off, and open raises any
	 * value from 1 to 11999 up to 12000.
	 */
	static int timeout = 0;

	private long last_network_active_ts = 0;

	private Connection() {
	}

	/**
	 * Created on the first call and reused afterwards, so every caller shares the same socket,
	 * buffers and counters.
	 */
	static Connection getInstance() {
		if(instance == null) {
			instance = new Connection();
		}
		return instance;
	}

	/**
	 * Called from onConnected. It points at the current FileCache and zeroes the speed counters
	 * for the new session.
	 */
	void renewCache() {
		this.cache = FileCache.getInstance();
		this.sent_bytes_of_ts = 0;
		this.send_speed = 0;

		inBuffer.clear();
		// Position 0 with limit 0 makes hasRemaining false, so the first trySend pops a fresh
		// chunk from the cache instead of sending stale bytes.
		outBuffer.position(0);
		outBuffer.limit(0);
	}

	boolean isConnected() {
		return connected;
	}
	
	boolean isRunning() {
		return running;
	}

	// 向PS查询VS服务器的ip和端口，保存到vsAddress和vsPort
	// 参数 timeout, 每次超时1000ms，超时后继续, timeout 为总的超时时间， 比如5000ms
	// 返回true为成功，false为失败
	private boolean queryVSInfo(String ps_addr, int ps_port, int timeout,
			String service_code) {

		/*
		 * 云服务的PS域名不能在这里查询，需要用connectCloud去连接
		 */
		if ("ps.streamcloud.example".equals(ps_addr)) {
			Log.e(TAG, "connect failed,please use connectCloud to connect to streamcloud");
			return false;
		}

		// 如果未指定ps服务器的地址且已有VS地址，直接使用该地址
		if (ps_addr == null && vsAddress != null) {
			return true;
		}

		// The request carries platform, client version 220 and service code; finish must run
		// before getBuffer and getPktSize are read.
		Pkt pkt = new Pkt();
		pkt.setType((short) MsgConst.MV_C2PS_REQ);
		PktOpt opt = new PktOpt();
		opt.setOptUint16(MsgConst.MV_OPT_CLIENT_PLATFORM, MsgConst.MV_CLIENT_ANDROID_PLATFORM);
		pkt.addOpt(opt);
		opt = new PktOpt();
		opt.setOptUint32(MsgConst.MV_OPT_CLIENT_VERSION, 220);
		pkt.addOpt(opt);
		opt = new PktOpt();
		opt.setOptString(MsgConst.MV_OPT_SVR_CODE,
				service_code);
		pkt.addOpt(opt);
		pkt.finish();

		DatagramSocket ds = null;
		DatagramPacket rcv_udp_pkt = null;
		int timeout_cnt = 0;
		boolean is_timeout = true;
		// Each attempt waits 1000 ms, so the total is split into whole seconds: run passes 10000,
		// which gives 10 attempts, while anything under 1000 gives none and the method reports a
		// timeout.
		if (timeout > 0) {
			timeout_cnt = timeout / 1000;
		}
		for (int i = 0; i < timeout_cnt; i++) {
			try {
				Log.d(TAG, String.format("ps %s:%d", ps_addr, ps_port));

				ds = new DatagramSocket();
				// 每次发出消息以后，再1000ms以后再接收，如果没有再重试
				ds.setSoTimeout(1000);
				DatagramPacket snd_pkt = new DatagramPacket(pkt.getBuffer(),
						pkt.getPktSize(), InetAddress.getByName(ps_addr),
						ps_port);
				ds.send(snd_pkt);
				// Replies longer than 256 bytes are cut to this size by the datagram receive.
				byte[] rcv_buff = new byte[256];
				rcv_udp_pkt = new DatagramPacket(rcv_buff, rcv_buff.length);
				ds.receive(rcv_udp_pkt);
				is_timeout = false;
				ds.close();
				break;
			} catch (SocketTimeoutException e) {
				Log.e(TAG,String.format(
								"Recv message from PS timeout: %s times: %d/%d",
								e.getMessage(), i, timeout_cnt));
			} catch (Exception e) {
				Log.e(TAG, "Query PS failed: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
		if (is_timeout) {
			Log.e(TAG, "Query PS timeout ");
			return false;
		}

		// Only the bytes actually received are parsed, not the whole 256-byte array.
		Pkt rcv_pkt = Pkt.wrap(rcv_udp_pkt.getData(), 0,
				rcv_udp_pkt.getLength());
		if (rcv_pkt == null) {
			Log.e(TAG, "PS2C pkt parse failed");
			return false;
		}

		String welcome_str = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_PS2C_WELCOME_STR)
				.getDataAstring();
		Log.i(TAG, String.format("PS said: %s", welcome_str));

		String vs_hostname = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_VS_HOSTNAME)
				.getDataAstring();
		int vs_port = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_VS_PORT).getDataUint();
		Log.i(TAG, String.format("VS IP: %s PORT: %d", vs_hostname, vs_port));

		// 判断本客户端是否能支持VS要求的客户端版本，如果不支持，则退出
		int vs_version_needed = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_VS_NEED_VERSION).getDataUint();
		// A negative required version is taken to mean this client is not supported.
		if (vs_version_needed < 0) {
			Log.e(TAG, "Client version not match! ");
			return false;
		}

		String update_url = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_CLIENT_UPDATE_URL).getDataAstring();
		Log.i(TAG, String.format("Need version: %d Update url: %s", vs_version_needed, update_url));

		String sms_gw_number = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_SMS_GW_NUMBER).getDataAstring();
		Log.i(TAG, String.format("SMS GW: %s", sms_gw_number));

		// The address is stored only after every check passes; a later call with a null ps_addr
		// reuses it without a query.
		vsAddress = vs_hostname;
		vsPort = vs_port;
		return true;
	}

	private String callGetVSApi(String http_api_url, String code, String secret_key) {
		String uri = null;
		String xvs_signature = null;
		BufferedReader reader = null;
		String queryString = null;
		String result = null;
		// Rejects a null or empty URL, or one that lacks the expected API path.
		if (http_api_url == null || "".equals(http_api_url) || !http_api_url.contains("/api/20140928/")) {
			Log.e(TAG, "http_api_url can't null");
			return null;
		}
		try {
			String tmpUrl = http_api_url.substring(7);
			String serverAddress = tmpUrl.split("/")[0];
			String timeStamp = SignatureUtils.getTimeStamp(serverAddress,code);
			// Searching from index 8 finds the slash that ends the host, so uri becomes the path
			// starting at /api/.
			int start = http_api_url.indexOf("/", 8);
			uri = http_api_url.substring(start);
			// The full query is appended to the request URL, but the signature is computed over
			// only the version and platform part, with the code passed in separately.
			queryString = "?service_code="+code+"&version="+Manager.getSdkVersion()+"&platform="+10;
			http_api_url += queryString;
			queryString = "&version="+Manager.getSdkVersion()+"&platform="+10;
			xvs_signature = SignatureUtils.getSignature(secret_key, uri, code, queryString, timeStamp);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setHeader("xvs-timestamp", timeStamp);
			request.setHeader("xvs-signature", xvs_signature);
			request.setURI(new URI(http_api_url));
			HttpResponse response = client.execute(request);
			// Lines are joined without separators, which leaves the JSON body intact.
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer strBuffer = new StringBuffer("");
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"can't connect to cloud");
			// The null result makes getVSInfo overwrite this with -13, so -11 is the value
			// reported only if nothing later replaces it.
			netErrorNo = -11;
		}
		return result;
	}
	/**
	 * get vs info from cloud
	 * @return true if the vs address and port were got
	 */
	private boolean getVSInfo(String http_api_url){
		String vs_name = null;
		int ret = -1;
		String service_code = serviceCode;
		// The key is built by joining the service code and a fixed suffix with a hyphen.
		String secret_key = service_code+"-"+"SECRET_KEY_PLACEHOLDER";
		String result =callGetVSApi(http_api_url,service_code,secret_key);
		if (result != null) {
			try {
				JSONObject jobj = new JSONObject(result);
				ret = jobj.getInt("ret");
				// A ret of 0 means success and any other value becomes netErrorNo; a missing key
				// throws JSONException, which gives -12.
				if (ret == 0) {
					vsAddress = jobj.getString("address");
					vs_name = jobj.getString("name");
					Log.i(TAG,"connect to server "+vs_name);
					vsPort = jobj.getInt("port");
					return true;
				}else {
					netErrorNo = ret;
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "connect Cloud json parse error");
				netErrorNo = -12;
				return false;
			}
		} else {
			Log.e(TAG, "can't get vs info");
			netErrorNo = -13;
			return false;
		}
	}
	
	// 连接VS服务，需要在工作线程调用
	boolean isVSInfoGot = false;
	@Override
	public void run() {
		Thread.currentThread().setName("Connection");

		try {
			Thread.sleep(100);
		} catch (Exception e) {

		}
		if (!isVSInfoGot) {
			// When an HTTP API URL is set it is used; otherwise the UDP query gets 10 seconds in
			// total.
			if (httpApiUrl != null) {
				isVSInfoGot = getVSInfo(httpApiUrl);
			}else {
				isVSInfoGot = queryVSInfo(psAddress, psPort, 10000, serviceCode);
			}
		}
		if (isVSInfoGot) {
			try {
				// On failure -7 goes straight to onConnectFail and the method returns without the
				// close and doConnectFail steps at the end.
				this.selector = Selector.open();
			} catch (Exception e) {
				Log.e(TAG,"Exception when selector open or register: "
								+ e.getMessage());
				Manager.getHandler().onConnectFail(-7);
				return;
			}
			try {
				if (open(vsAddress, vsPort, buffSize) == null) {
					Log.e(TAG, String.format("connect vs(%s:%d) failed",
							vsAddress, vsPort));
					netErrorNo = -8;
					running = false;
				} else {
					// For a SocketChannel validOps covers connect, read and write, so all three
					// events are watched at first.
					sChannel.register(selector, sChannel.validOps());
				}
			} catch (Exception e) {
				Log.e(TAG,String.format("connect vs(%s:%d) failed, e: %s",
								vsAddress, vsPort, e.toString()));
				// running stays false, so the loop is skipped and the cleanup below reports the
				// error.
				netErrorNo = -6;
				running = false;
			}

			// The 10-second limit for an unconnected channel counts from here.
			this.last_network_active_ts = System.currentTimeMillis();

			// OK for network, start main loop
			while (running) {
				try {
					// The 500 ms cap lets the timeout check below run about twice a second even
					// when no events arrive.
					int ret = this.selector.select(500);
					if (ret > 0) {
						Iterator<SelectionKey> iter = this.selector
								.selectedKeys().iterator();
						while (iter.hasNext()) {
							SelectionKey sel_key = iter.next();
							// Removing the key from the selected set keeps it from being handled
							// again after the next select.
							iter.remove();
							try {
								processSelectionKey(sel_key, sChannel);
							} catch (Exception e) {
								sel_key.cancel();
								e.printStackTrace();
								Log.i(TAG,"process network exception: "
										+ e.getMessage());
								running = false;
								break;
							}
						}
					}

					// 检查网络超时：距最后一次收发数据的时间，连接后用timeout，未连接时用10秒
					int to = 0;
					// Example: once connected with timeout 0 no check is made; before the
					// connection completes, 10 s of silence ends the loop with -9.
					if (connected)
						to = timeout;
					else
						to = 10000;

					if (to > 0
							&& (System.currentTimeMillis()
									- this.last_network_active_ts > to)) {
						Log.w(TAG, "network timeout");
						netErrorNo = -9;
						break;
					}
				} catch (Exception e) {
					Log.e(TAG,
							"Exception when selector:" + e.getMessage());
					break;
				}
			}// running end
		}
		// safe close for socket resource
		close();
		running = false;
		connected = false;

		Manager.getHandler().doConnectFail(netErrorNo);

		FileCache.getInstance().reset();
		Log.d(TAG, "Connection thread quit...");
	}

	/**
	 * Does nothing if already connected, and leaves connected false when finishConnect reports the
	 * connect is still pending.
	 */
	private void onConnected(SelectionKey sel_key) throws IOException {
		if (connected)
			return;

		boolean isok = sChannel.finishConnect();
		if (isok == false)
			return;

		connected = true;
		renewCache();
		
		Manager.getHandler().onConnected();
		Log.i(TAG, "connected");
	}

	private void processSelectionKey(SelectionKey sel_key, SocketChannel sChannel)
			throws Exception {
		if (sel_key.isValid() && sel_key.isConnectable()) {
			// non-blocking connect finish
			Log.i(TAG, "connectable...");
			try {
				// A false result throws, which run catches, so the key is cancelled and the loop
				// ends.
				boolean isok = sChannel.finishConnect();
				if (isok == false) {
					Log.i(TAG, "connect failed");
					throw new Exception("connect failed");
				} else {
					Log.i(TAG, "connected");
				}
			} catch (IOException e) {
				Log.i(TAG, "connect exception: " + e.toString());
				throw e;
			}

			if (connected == false)
				onConnected(sel_key);
			
			return;
		}

		if (sel_key.isValid() && sel_key.isReadable()) {
			if (connected == false) {
				onConnected(sel_key);
				Log.i(TAG, "readable");
			}

			// A false result from tryReceive clears running, and the loop stops after the current
			// pass.
			running = tryReceive();
		}

		if (sel_key.isValid() && sel_key.isWritable()) {
			if (this.connected == false)
				onConnected(sel_key);

			trySend();// write data without block
		}
	}
	
	//发送缓存中的剩余数据，单位是byte
	int remaining() {
		if(connected == true && outBuffer != null) 
			return outBuffer.remaining();
		else
			return 0;
	}
	
	//获取发送码率, 单位是B/s
	int getSendSpeed() {
		if(connected==true)
			return send_speed;
		else
			return 0;
	}

	long getBytesSent() {
		return bytes_sent_sum;
	}

	void resetSendedBytes() {
		bytes_sent_sum = 0;
	}

	/**
	 * Once the current chunk is fully written it pops the next one. If the cache is empty,
	 * interest drops to read only until notifyWrite turns write back on. A partial non-blocking
	 * write leaves the rest for the next writable event.
	 */
	private int trySend() throws IOException {
		if(connected==false) return 0;
		
		if (!outBuffer.hasRemaining()) {
			outBuffer.clear();

			int pop_len = this.cache.pop(outBuffer.array(), false, 0);
			if (pop_len > 0) {
				outBuffer.limit(pop_len);
			} else {
				// no data, disable write
				try {
					this.sChannel.register(this.selector, SelectionKey.OP_READ);
				} catch (Exception e) {
					Log.i(TAG,"pause write exception: " + e.toString());
				}
				outBuffer.limit(0);
			}
		}

		if (outBuffer.hasRemaining()) {
			int length = sChannel.write(outBuffer);
			sent_bytes_of_ts += length;
			bytes_sent_sum += length;
			long cur_ts = System.currentTimeMillis();
			if (length > 0)
				this.last_network_active_ts = cur_ts;

			// The rate is measured over windows longer than one second: 3000 bytes over 1500 ms
			// gives 3000*1000/1500 = 2000 B/s.
			if (cur_ts - this.last_ts > 1000) {
				send_speed = (int) (sent_bytes_of_ts*1000/(cur_ts - this.last_ts));
				this.last_ts = cur_ts;
				this.sent_bytes_of_ts = 0;
			}

			return length;
		} else {
			return 0;
		}
	}

	/**
	 * A single static packet is reused across reads. It keeps partial data between calls and is
	 * cleared only after a complete packet has been handled.
	 */
	static Pkt recvPkt =  new Pkt();
	int netErrorNo = 0;
	private boolean tryReceive() throws IOException, SocketTimeoutException,Exception {
		
		if(connected==false) return false;

		Log.i(TAG, "try recv");
		
		// The result is 0 for a complete packet, negative for an error and positive when more
		// bytes are needed. It overwrites netErrorNo on every read, so the last value is what run
		// reports.
		this.netErrorNo = recvPkt.recvFromSocket(this.sChannel, recvPkt); 
		if(this.netErrorNo==0) {//success
			this.last_network_active_ts = System.currentTimeMillis();
			Manager.getHandler().handlePacket(recvPkt);
			Log.i(TAG,"recv pakcet: "+recvPkt.getType());
			recvPkt.clear();
			return true;
		} else if(this.netErrorNo<0) {//error
			return false;
		}else {//continue
			return true;
		}
	}

	/**
	 * Reuses an existing channel. Non-blocking mode makes connect return at once, so completion
	 * shows up later as a connectable key. A buff_size of 0 or less keeps the system send buffer
	 * size.
	 */
	private SocketChannel open(String hostName, int port, int buff_size) 
			throws IOException {
		if(sChannel == null) {
			sChannel = SocketChannel.open();
		}
		sChannel.configureBlocking(false); 
		
		if(buff_size>0)
			sChannel.socket().setSendBufferSize(buff_size);
		
		Log.i(TAG, "Send buff size: " + sChannel.socket().getSendBufferSize());
		sChannel.connect(new InetSocketAddress(hostName, port));

		// Resets the session state; connected is set only later, by onConnected.
		this.running = true;
		this.connected = false;
		this.last_ts = 0;
		this.sent_bytes_of_ts = 0;
		this.send_speed = 0;

		// Example: 5000 becomes 12000, 20000 stays, and 0 stays 0, which keeps the check off.
		if (Connection.timeout < 12*1000 && Connection.timeout > 0)
			Connection.timeout = 12*1000;
		return sChannel;
	}

	/**
	 * Does nothing when there is no channel. Nulling both fields makes later notifyWrite calls
	 * return early.
	 */
	void close() {
		if(this.sChannel==null) return;
		
		this.connected = false;
		this.running = false;
		try {
			this.sChannel.close();
			this.selector.close();
		} catch (Exception e) {
			Log.w(TAG, "Exception when close connection:"+ e.getMessage());
		}
		this.sChannel = null;
		this.selector = null;
		
		this.sent_bytes_of_ts = 0;
		this.send_speed = 0;
		Log.i(TAG, "connection closed");
	}
	
	/**
	 * Turns write interest back on and wakes the selector, so a blocked select(500) returns and
	 * trySend runs without waiting.
	 */
	void notifyWrite() {
		if(this.connected == false || this.sChannel==null 
				|| this.selector==null) return;
		
		//没有数据，正在等待发送，那么触发发送任务
		try {
			this.sChannel.register(this.selector, SelectionKey.OP_WRITE|SelectionKey.OP_READ);
		} catch (Exception e) {
			Log.w(TAG,"notify write exception: " + e.toString());
		}
		this.selector.wakeup();
	}

	private Selector selector = null;
    /**
     * The send buffer size passed to open; 0 or less leaves the default.
     */
    int buffSize;
	String psAddress;
	int psPort;
	String vsAddress;
	int vsPort;
	String httpApiUrl;
    String serviceCode;
}

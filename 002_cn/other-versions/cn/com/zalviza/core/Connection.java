/*
 * Resolves a video server (VS) address, then keeps one non-blocking TCP connection to it on its
 * own thread, sending queued data and passing received packets to Manager's handler. run() gets
 * the address in one of two ways: through a signed HTTP GET that returns JSON when httpApiUrl is
 * set, or otherwise through a UDP request and reply with the PS at psAddress:psPort. It then opens
 * the channel and loops on a Selector. Outgoing bytes are popped from FileCache into ob whenever
 * the channel is writable. Write interest is dropped when the cache is empty and restored by
 * notifyWrite. On any exit, run closes the channel, clears the flags and resets FileCache.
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

final class Connection implements Runnable 
{
	private SocketChannel sChannel = null;
	/**
	 * Outgoing buffer of 8 KB. trySend fills its backing array directly and sets the limit to the
	 * popped length, so position equal to limit means nothing is pending.
	 */
	private ByteBuffer ob = ByteBuffer.allocate(8 * 1024);
	private ByteBuffer ib = ByteBuffer.allocate(1024);
	private FileCache cache = null;
	private final String TAG = "Connection";
	private boolean connected = false;
	private long lastTS = 0;
	/**
	 * Bytes written in the current speed window that started at lastTS. sendedSum keeps counting
	 * across windows until resetSendedBytes clears it.
	 */
	private int sended = 0;
	private int sendedSum = 0;
	private int sendSpeed = 0;
	private static Connection instance = null;
	private boolean running = false;
	/**
	 * Idle limit in milliseconds with no successful read or write before the select loop ends.
	 * Zero disables the check. open raises any positive value below 12000 to 12000.
	 */
	static int timeout = 0;
    /**
     * Time of the last write that moved bytes or the last complete packet received; the idle
     * timeout is measured from it.
     */
    private long lastReadWriteTS = 0;
    
    String psAddress;
    int psPort;
    String vsAddress;
    String serviceCode;
    int vsPort;
    int buffSize;
    
    private Selector selector = null;
    String httpApiUrl;
	
	private Connection()
	{
	}
	
	/**
	 * Creates the single instance lazily on the first call; later calls return the same object.
	 */
	static Connection getInstance()
	{
		if(instance == null)
			instance = new Connection();
		return instance;
	}
	
	/**
	 * Called from onConnected so that each new connection starts with the current FileCache and
	 * zeroed speed counters.
	 */
	void renewCache()
	{
		cache = FileCache.getInstance();
		sended = 0;
		sendSpeed = 0;
		ib.clear();
		// Position and limit are both set to 0 rather than calling clear(). clear() would set the
		// limit to capacity, making hasRemaining true and sending 8 KB of stale bytes.
		ob.position(0);
		ob.limit(0);		
	}
	
	boolean isConnected()
	{
		return connected;
	}
	
	boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Builds an MV_C2PS_REQ packet carrying the platform, client version 220 and service code
	 * options. It sends the packet over UDP and reads one reply per attempt, allowing timeout/1000
	 * attempts of 1 s each. On a parsed reply, it stores the VS host and port and returns true. A
	 * timeout below 1000 gives zero attempts, so the method returns false.
	 */
	private boolean queryVSInfo(String ps_addr, int ps_port, int timeout, String service_code){
		
		if( "ps.livecloud.example".equals(ps_addr) ){
			
			Log.e(TAG, "connect failed,please use connectCloud to connect to livecloud");
			return false;
		}
	    
		// With no PS given but a VS address already stored from an earlier query, that address is
		// reused without any network call.
		if( ps_addr == null && vsAddress != null ){
			return true;
		}
		
		Pkt pkt = new Pkt();
		
		pkt.setType((short)MsgConst.MV_C2PS_REQ);
		PktOpt opt = new PktOpt();
		opt.setOptUint16(MsgConst.MV_OPT_CLIENT_PLATFORM, MsgConst.MV_CLIENT_ANDROID_PLATFORM);					
		pkt.addOpt(opt);
		opt = new PktOpt();
		opt.setOptUint32(MsgConst.MV_OPT_CLIENT_VERSION, 220);						
		pkt.addOpt(opt);
		opt = new PktOpt();
		opt.setOptString(MsgConst.MV_OPT_SVR_CODE, service_code);						
		pkt.addOpt(opt);
		pkt.finish();
		boolean is_timeout = true;
		DatagramPacket rcv_udp_pkt = null;
		// For example, run passes 10 * 1000, giving 10 tries of 1 s each.
		int timeout_cnt = timeout / 1000;
		// try multi times if network timeout
		for(int i = 0; i < timeout_cnt; i++ )
		{
		    // query VS info from PS
			DatagramSocket ds = null;
			try{
				Log.d(TAG, String.format("ps %s:%d", ps_addr, ps_port));
				ds = new DatagramSocket();
				// A new socket with a 1 s receive timeout per try means each loop pass is one send
				// followed by one bounded wait.
				ds.setSoTimeout(1000);
				DatagramPacket snd_pkt = new DatagramPacket(pkt.getBuffer(), pkt.getPktSize(), InetAddress.getByName( ps_addr ), ps_port);
				ds.send(snd_pkt);			
				// Replies are read into 256 bytes; a longer datagram is cut to that size.
				byte[] rcv_buff = new byte[256];
				rcv_udp_pkt = new DatagramPacket(rcv_buff, rcv_buff.length);
				ds.receive(rcv_udp_pkt);
				is_timeout = false;
				break;
			}catch(SocketTimeoutException e){
				Log.e(TAG, String.format("Recv message from PS timeout: %s times: %d/%d", e.getMessage(), i, timeout_cnt));
			}catch(Exception e){
				Log.e(TAG, "Query PS failed: " + e.getMessage());
				e.printStackTrace();
			}finally{
				if(ds != null)
					ds.close();
			}
		}
		if(is_timeout){
			Log.e(TAG, "Query PS timeout ");
			return false;
		}else{
			// Only the received length is parsed, not the whole 256-byte buffer.
			Pkt rcv_pkt = Pkt.wrap(rcv_udp_pkt.getData(), 0, rcv_udp_pkt.getLength());
			if(rcv_pkt == null)
			{
				Log.e(TAG, "PS2C pkt parse failed");
				return false;
			}else{
			    // parse udp msg PS2C and get VS info
				String welcome_str = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_PS2C_WELCOME_STR).getDataAstring();
				Log.i(TAG, String.format("PS said: %s", welcome_str));
				
				String vs_hostname = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_VS_HOSTNAME).getDataAstring();
				int vs_port = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_VS_PORT).getDataUint();
				Log.i(TAG, String.format("VS IP: %s PORT: %d", vs_hostname, vs_port));
				
				int vs_version_needed = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_VS_NEED_VERSION).getDataUint();
				// A negative required version is treated as a rejection, and the VS fields are
				// left unchanged.
				if(vs_version_needed < 0) // settings is corrupted
				{
					Log.e(TAG, "Client version not match! ");
					return false;
				}
				
				String update_url = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_CLIENT_UPDATE_URL).getDataAstring();
				Log.i(TAG, String.format("Need version: %d Update url: %s", vs_version_needed, update_url));
				
				String sms_gw_number = rcv_pkt.getOptByAppType(MsgConst.MV_OPT_SMS_GW_NUMBER).getDataAstring();
				Log.i(TAG, String.format("SMS GW:", sms_gw_number));							
				// The VS fields are overwritten only on this success path, and run connects to
				// them next.
				vsAddress = vs_hostname;
				vsPort = vs_port;
				return true;
			}
		}
	}
	
    /**
     * Signs and sends a GET to the cloud API and returns the whole body with its line breaks
     * removed. On any exception it reports -11 to the handler and returns null.
     */
    private String callGetVSApi(String http_api_url, String code, String secret_key){
		
		// An empty or null URL returns null without reporting; getVSInfo then reports -13.
		if(http_api_url==null || "".equals(http_api_url) ){
			Log.e(TAG, "http_api_url can't null");
			return null;
		}
		String uri = null;
		String xvs_signature = null;
		BufferedReader reader=null; 
		String queryString = null;
		String result = null;
		try {
			String timeStamp = SignatureUtils.getTimeStamp();
			int start = http_api_url.indexOf("/", 8);
			uri = http_api_url.substring(start);
			queryString = "?service_code=" + code +  "&version=" + Manager.getSdkVersion() + "&platform=" + "10";
			http_api_url += queryString;
			// The string that is signed leaves out service_code, which goes to getSignature
			// separately as code, while the request URL built above includes it.
			queryString = "&version=" + Manager.getSdkVersion() + "&platform=" + "10";
			xvs_signature = SignatureUtils.getSignature(secret_key, uri, code, queryString, timeStamp);
			HttpClient client = new DefaultHttpClient();
			HttpGet request=new HttpGet();
			request.setHeader("xvs-timestamp",timeStamp);
			request.setHeader("xvs-signature",xvs_signature);
			request.setURI(new URI(http_api_url));
			HttpResponse response = client.execute(request);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
			StringBuffer strBuffer = new StringBuffer("");
			String line = null;
			while( (line = reader.readLine()) != null ){
				strBuffer.append(line); 
			}
			result = strBuffer.toString();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "can't connect to cloud");
			Manager.getHandler().onConnectFail(-11);
		} 
		return result;
	}
    
    /**
     * Expects JSON with an integer "ret". When ret is 0, it stores "address" and "port" in the VS
     * fields. A nonzero ret is passed to onConnectFail as-is. A parse error reports -12 and a null
     * body reports -13, so a failed HTTP call reports -11 and then -13.
     */
    private boolean getVSInfo(String http_api_url){
		
		String vs_name = null;
		int ret = -1;
		// The signing key is built from serviceCode joined with a fixed string.
		String result = callGetVSApi(http_api_url, serviceCode, serviceCode + "-" + "SECRET_KEY_PLACEHOLDER" + "_");
		if(result!=null){
			try {
				JSONObject jobj = new JSONObject(result);
				ret = jobj.getInt("ret");
				if(ret==0){
					vsAddress = jobj.getString("address");
					vs_name = jobj.getString("name");
					Log.i(TAG, "connect to server " + vs_name);
					vsPort = jobj.getInt("port");
				}else{
					Manager.getHandler().onConnectFail(ret);
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "connect Cloud json parse error");
				Manager.getHandler().onConnectFail(-12);
				return false;
			}
		}else{
			Log.e(TAG, "can't get vs info");
			Manager.getHandler().onConnectFail(-13);
			return false;
		}
		return true;
	}
	
	/**
	 * The failure codes sent to onConnectFail are -10 when no VS info was obtained, -7 when the
	 * selector fails to open, -8 when open returns null, and -6 when the connect or register
	 * throws. Cleanup at the end runs on every path after the VS lookup, including those failures.
	 */
	public void run(){
		Thread.currentThread().setName("Connection");		
		boolean isVSInfoGot = false;
		if(httpApiUrl!=null){
			isVSInfoGot = getVSInfo(httpApiUrl);	
		}else{
			isVSInfoGot = queryVSInfo(psAddress, psPort, 10 * 1000, serviceCode);
		}
		if(isVSInfoGot){
			try{
				selector = Selector.open();
			}catch(Exception e){
				Log.e(TAG, "Exception when selector open or register: " + e.getMessage() );
				Manager.getHandler().onConnectFail(-7);
				return;
				
			}
			
			try{
				if(open(vsAddress, vsPort, buffSize) == null)
				{
					Log.e(TAG, String.format("connect vs(%s:%d) failed", vsAddress, vsPort));
					Manager.getHandler().onConnectFail(-8);
					// Clearing running skips the select loop, but close() and the resets below
					// still run.
					running = false;
				}else{
					sChannel.register(selector, sChannel.validOps());
				}
			}catch(Exception e){		
				Log.e(TAG, String.format("connect vs(%s:%d) failed, e:", vsAddress, vsPort, e.toString()));
				Manager.getHandler().onConnectFail(-6);
				running = false;
			}
			
			// Starts the idle clock before the first select so that a connection which never
			// becomes active also times out.
			lastReadWriteTS = System.currentTimeMillis();
			while(running)
			{
				try 
				{
					// select(0) waits with no time limit, so the idle check below runs only after
					// a key is ready or notifyWrite calls wakeup().
					if(selector.select(0) > 0)
					{
						for(Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); )
						{
							SelectionKey selKey = it.next();
							// The selector never clears its selected set by itself, so without
							// this removal the same key would be handled again on the next pass.
							it.remove();							
							
							try 
							{
								processSelectionKey(selKey);
							} catch (Exception e) {
								// An exception on one key cancels it and ends the whole loop;
								// break leaves the key iteration and the cleared flag stops the
								// outer loop.
								selKey.cancel();
								e.printStackTrace();
								Log.i(TAG, "process network exception: " + e.getMessage() );
								running = false;
								break;
							}
								
						}
					}
					if(timeout > 0 && System.currentTimeMillis() - lastReadWriteTS > timeout)
					{
						Log.w(TAG, "network timeout");
						// This code is passed on by close() to doConnectFail.
						netErrorNo = -9;
						break;
					}
						
				}catch(Exception e)
				{
					Log.e(TAG, "Exception when selector:" + e.getMessage());
					break;
				}
			}
		}else{
			Manager.getHandler().onConnectFail(-10);
		}
		// close() reports netErrorNo and clears the channel. The flags are set again here because
		// close() returns early when no channel was ever opened.
		close();
		running = false;
		connected = false;
		FileCache.getInstance().reset();
		
		Log.d(TAG, "Connection thread quit...");
	}
	
	/**
	 * Completes the non-blocking connect started in open. finishConnect returns false while the
	 * connect is still in progress, and the connected flag makes repeated calls do nothing.
	 */
	private void onConnected(SelectionKey selKey) throws IOException
	{
		if(connected)
			return;
		boolean success = sChannel.finishConnect();
		if(!success)
			return;
		connected = true;	
		renewCache();
		Manager.getHandler().onConnected();
		Log.i(TAG, "connected");
	}
	
	/**
	 * A connectable key is handled alone. A readable key can be seen before the connect was
	 * completed, so the connect is finished first. The result of tryReceive decides whether the
	 * loop keeps running, and writable keys go to trySend.
	 */
	private void processSelectionKey(SelectionKey selKey) throws Exception
	{
		if(selKey.isValid() && selKey.isConnectable())
		{
			onConnected(selKey);
			return;
		}
		if (selKey.isValid() && selKey.isReadable() )
		{
			if(! connected)
			{
				Log.d(TAG, "receive before connectable");
				onConnected(selKey);
			}
			running = tryReceive();
		}
		if(selKey.isValid() && selKey.isWritable())
		{
			trySend();
		}			
	}
	
	/**
	 * Bytes popped into ob but not yet written to the socket, or 0 while not connected.
	 */
	int remaining()
	{
		if(connected && ob != null)
			return ob.remaining();
		else
			return 0;
	}
	
	int getSendSpeed()
	{
		if(connected)
			return sendSpeed;
		else
			return 0;
	}
	
	int getBytesSent()
	{
		return sendedSum;
	}
	
	void resetSendedBytes()
	{
		sendedSum = 0;
	}
	
	/**
	 * Refills ob from the cache only when it is empty. If the cache has nothing, it narrows
	 * interest to OP_READ so the selector stops reporting writable until notifyWrite. Speed is
	 * recomputed once more than 1 s has passed; for example, 50000 bytes over 1250 ms gives
	 * 50000*1000/1250 = 40000 bytes per second. Because lastTS starts at 0, the first write yields
	 * a speed near 0 and only opens the window.
	 */
	private int trySend() throws IOException
	{
		if(!connected)
			return 0;
		int len = 0;
		if( ! ob.hasRemaining() )
		{
			ob.clear();
			len = cache.pop(ob.array(), false, 0);
			if(len > 0)
				ob.limit(len);
			else{
				// pause write
				try {
					// Registering an already registered channel again only replaces its interest
					// set on the existing key.
					sChannel.register(selector, SelectionKey.OP_READ);
				} catch (Exception e) {		
					Log.i(TAG, "pause write exception: " + e.toString());
				}
				ob.limit(0);
			}
		}
		if(ob.hasRemaining())
		{
			len = sChannel.write(ob);
			sended += len;
			sendedSum += len;
			long now = System.currentTimeMillis();
			if(len > 0)
				lastReadWriteTS = now;
			if(now - lastTS > 1000)
			{
				sendSpeed = (int)((sended * 1000) / (now - lastTS));
				lastTS = now;
				sended = 0;				
			}
			return len;
		}else
			return 0;
	}
	
	/**
	 * A single packet object shared by every receive. It is filled by recvFromSocket and cleared
	 * after dispatch, so the handler must not keep it.
	 */
	static Pkt recvPkt = new Pkt();
	/**
	 * Status of the last receive, or -9 after an idle timeout; close() reports it through
	 * doConnectFail.
	 */
	int netErrorNo = 0;
	/**
	 * recvFromSocket returning 0 means a packet is dispatched and the idle clock reset. A negative
	 * value makes the caller stop the loop. A positive value keeps the loop running without
	 * dispatching.
	 */
	private boolean tryReceive() throws IOException, SocketTimeoutException, Exception
	{	
		if(!connected)
			return false;
		Log.i(TAG, "try recv");
		netErrorNo = recvPkt.recvFromSocket(sChannel, recvPkt);
		if(netErrorNo == 0)
		{
			lastReadWriteTS = System.currentTimeMillis();
			Manager.getHandler().handlePacket(recvPkt);
			Log.i(TAG, "recv pakcet: " + recvPkt.getType() );
			// The handler sees this object cleared once handlePacket returns.
			recvPkt.clear();			
			return true;
		}
		else if(netErrorNo < 0){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Reuses an existing channel if there is one. connect on a non-blocking channel returns at
	 * once, and completion comes later as an OP_CONNECT event in run. The timeout floor keeps 0 as
	 * disabled; for example, 5000 becomes 12000 while 20000 stays as it is.
	 */
	private SocketChannel open(String hostName, int port, int buff_size) throws IOException
	{		
		if(sChannel == null)
			sChannel = SocketChannel.open();
		sChannel.configureBlocking(false);			
		// A positive buff_size sets the socket send buffer; 0 keeps the OS default.
		if(buff_size > 0) // 0 is OS default
			sChannel.socket().setSendBufferSize(buff_size);
	    Log.i(TAG, "Send buff size: " + sChannel.socket().getSendBufferSize());
		sChannel.connect(new InetSocketAddress(hostName, port));
		running = true;
		connected = false;
		lastTS = 0;
		sended = 0;
		sendSpeed = 0;
		if(timeout < 12000 && timeout > 0)
			timeout = 12000;
		
		return sChannel;
		
	}
	
	/**
	 * Returns without reporting when there is no channel, so only the first close after a connect
	 * calls doConnectFail. Nulling the channel and selector lets a later open create new ones.
	 */
	void close()
	{
		if(sChannel == null)
			return;
		connected = false;
		running = false;
		try
		{
			sChannel.close();
			selector.close();
		}catch(Exception e){
			Log.w(TAG, "Exception when close connection:" + e.getMessage());
		}
		sChannel = null;
		selector = null;
		sended = 0;
		sendSpeed = 0;
		Manager.getHandler().doConnectFail(netErrorNo);
		Log.i(TAG, "connection closed");
	}
	
	/**
	 * Called when new data is ready to send. It restores OP_WRITE alongside OP_READ and wakes the
	 * selector, because select(0) would otherwise keep blocking.
	 */
	void notifyWrite()
	{
		if(!connected || sChannel == null || selector == null)
			return;
		try{
			sChannel.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
		}catch(Exception e){
			Log.w(TAG, "notify write exception: " + e.toString());
		}
		selector.wakeup();
	}

}

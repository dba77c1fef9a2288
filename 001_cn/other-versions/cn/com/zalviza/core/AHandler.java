/*
 * Decodes server packets by type in processMessage, runs the login handshake, keeps the live
 * stream id and resume values in static fields, and reports events to a subclass through abstract
 * callbacks. Because the fields are static, all handler instances share one session. A connect
 * failure while recording or paused with a known stream id starts a resume cycle: a new connection
 * thread, an auth request answered with a relogin, a successful auth that calls
 * Manager.resumeTask, then a stream-id packet that resumes recording. Record file names wait in
 * pendingFilename until the stream id is known or the link is down.
 */
package cn.com.zalviza.core;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public abstract class AHandler extends Handler {
    private static String TAG = "AHandler";
    /**
     * Set by each stream-id packet and cleared by resetSession and when a stream finishes
     * uploading; both resuming and renaming test it for null.
     */
    static String streamId=null;
    /**
     * resetSession does not clear this, so a token from an earlier stream-id packet stays until a
     * new one replaces it.
     */
    private static String resumeToken=null;
    private static String pendingFilename=null;
    /**
     * The resume frame id and audio timestamp come from options of the stream-id packet; both
     * start at zero and resetSession sets them back to zero.
     */
    static int resumeFrameId=0;
    static int resumeAudioTs=0;
    /**
     * Monitor that is notified once a new stream id and its resume values are stored, so waiting
     * threads can read them.
     */
    static Object streamLock = new Object();
    
    /**
     * Clears the per-stream state; resumeToken is left as it is.
     */
    static void resetSession()
    {
    	streamId=null;
    	resumeFrameId=0;
    	resumeAudioTs=0;
    	pendingFilename=null;
    }
    	
    /**
     * Returns true for the packet types handled here and false for any other type, after logging
     * it.
     */
    final boolean processMessage(Packet msg)
    {
    	PacketField opt;
    	String name;
    	String desc;
    	switch (msg.getType()) {
	        case 505: // auth request
	            // A mode already set on Manager wins; only mode zero is replaced by the packet's
	            // param.
	            if (Manager.authMode==0) {
	                Manager.authMode = msg.getParam();
	            }
	            
	            switch (Manager.authMode) {
	                case Manager.HANDSHAKE_CLEAR_PASSWORD:
	                    Log.i(TAG, "Get clear password auth mode");
	                    
	                    break;
	                case Manager.HANDSHAKE_MD5_CHALLENGE:
	                    Log.i(TAG, "Get Challenge auth mode");
	                    if ((opt=msg.findOption(13)) == null) {
	                        Log.e(TAG, "Could not found challenge option with type:13");
	                    }
	                    // The challenge bytes are stored on Manager; this handler does not read
	                    // them again.
	                    Manager.challenge = opt.getBytes();
	                    
	                    break;
	                default:
	                    Log.e(TAG, "unsupporting auth type: "+msg.getParam());
	                    break;
	            }
	            
	            // send login request
	            if (Manager.resumeLivePending==true) {
	            	Log.i(TAG, "relogin to resume");
	            	Manager.sendLoginRequest();
	            } else {
	            	onHandshake();
	            }
	            return true;
	        case 507: // auth response
	            Log.d(TAG, "do Auth response");
	            switch (msg.getParam()) {
	                case 0:
	                	Log.v(TAG, "Auth success!");
	                	// On success during a resume, the saved streamId is passed to resumeTask
	                	// in place of onAuthResponse; the stream-id packet that follows completes
	                	// the resume.
	                	if (Manager.resumeLivePending==true) {
		                	Log.i(TAG, "relogin to server ok");
	                		Manager.resumeTask(streamId);                	                    
	                	} else {
	                		onAuthResponse(true);
	                	}                	                
	                    break;
	                case 1:
	                    Log.e(TAG, "Wrong password!");
	                    onAuthResponse(false);
	                    break;
	                default:
	                	Log.w(TAG, "Unknow auth response");	                	                  
	                    break;
	            }
	            
	            return true;
	        case 508: // ping
	            Log.d(TAG, "do ping");
	            // The reply is a packet of the same type with no options, written out through
	            // FileCache.
	            Packet pong = new Packet();
	            pong.setType((short) 508);
	            pong.updateLength();
	            FileCache.getInstance().writePacket(pong);
	            return true;
	        case 509: // text message
	        	opt = msg.findOption(14);
	            name = opt.getString();
	            String txt = msg.findOption(12).getString();
	            this.onRecvTextMessage(name, txt);
	            Log.i(TAG, String.format("Recv text msg from %s: %s", name, txt));
	            return true;
	        case 527: { // stream id notify
	    		opt = msg.findOption(223);
	    		streamId = opt.getString();
	    		// An empty id is reported through onResumeLiveFail, with the packet's param as the
	    		// error code.
	    		if (streamId.length()==0) {
	    			onResumeLiveFail(msg.getParam());	    	            							    	            									
	    		} else {
		            if (Manager.resumeLivePending==true) {
		            	// resumeLivePending is cleared only when resumeRecord succeeds; otherwise
		            	// it stays set and no callback runs.
		            	if (Manager.resumeRecord()==true) {
		            		Log.i(TAG, "reconnect to resume live ok");
		            		Manager.resumeLivePending=false;
		            		onResumeLiveOk();
		            	}
		            } else {
			    		// Options 232, 233 and 234 are each optional; a missing one leaves the
			    		// earlier token, audio timestamp or frame id unchanged.
			    		opt = msg.findOption(232);
			    		if (opt!=null) {
			    			resumeToken = opt.getString();
			    		}
			    		
			    		opt = msg.findOption(233);
			    		if (opt!=null) {
			    			resumeAudioTs = opt.getIntValue();
			    		}
			    		opt = msg.findOption(234);
			    		if (opt!=null) {
			    			resumeFrameId = opt.getIntValue();
			    		}	    		
			    		
			    		Log.d(TAG, "do Stream ID: "+streamId + " resume auido ts:"+resumeAudioTs+" resume video frame id:"+resumeFrameId);
			    		// notifyAll must run inside a block synchronized on streamLock, or Java
			    		// throws IllegalMonitorStateException.
			    		synchronized (streamLock) {
			    			streamLock.notifyAll();
						}
			    		
			    		onStreamIdNotify(streamId);
		            }
	    		}
	    		
	    		return true;
	    	}
	        case 529: // upload file start
	        	opt = msg.findOption(225);
	            desc = opt.getString();    	            
	            Log.d(TAG, "do Upload File Start, file_name: " + desc);
	            onUploadFileStart(desc);
	            return true;
	        case 533: // upload file end
	        	opt = msg.findOption(225);
	            desc = opt.getString();    	            
	            opt = msg.findOption(226);    	            
	            int fileId = opt.getIntValue();
	            Log.d(TAG, "do Upload File End, file_name: " + desc + " , file id:" + fileId);
	            onUploadFileEnd(Integer.toString(fileId), desc);
	            return true;
	        case 534: // stream uploaded
	        	opt = msg.findOption(223);
	            desc = opt.getString();
	            Log.d(TAG, "Stream : "+desc+" uploading finished");
	            onStreamUploaded(desc);	            
	            // The id is cleared before renaming, so renameRecordFile renames here only when
	            // the connection is already down.
	            streamId=null;
	            renameRecordFile();
	            return true;
	        case 535: { // audio message
	    		// Options are tried in the order 153, 157, 155, 158, which give amr, aac, mp3 and
	    		// mp4; if none is present, option 1 is used and extName stays null.
	    		opt = msg.findOption(153);
	    		String extName=null;
	          
	    		if (opt==null) {
	    			opt = msg.findOption(157);
	    			if (opt==null)
	    			{
	        			opt = msg.findOption(155);
	        			if (opt==null)
		    			{
		        			opt = msg.findOption(158);
			    			if (opt==null) {
		    				
		    					opt = msg.getOption(1);
		    					Log.w(TAG, "Get Audio Msg but don't know its format");
			    			} else extName="mp4";
		        			
		        		
		        		} else extName="mp3";
	    				
			    	} else extName="aac";
	    			
	    		} else extName="amr";

	    		
	    		byte[] data = opt.getBytes();
	    		Log.i(TAG, String.format("Recv audio data msg length %d", data.length));
	    		AudioMessagePlayer.getInstance().saveAudioMessage(data, extName);
	    		return true;
	    	}
	        default:
	        	Log.w(TAG, "Message have not been processed. "+msg.getType());
	        	return false;
    	}
    }

	/**
	 * Runs only when there is a pending name and there is either no connection or a known stream
	 * id. With both a stream id and a token, the file is renamed in its own folder to an
	 * underscore, the token plus stream id in URL-safe Base64 without padding, and .mp4. With only
	 * a token and a name that starts with _Li, the new name is a 14-digit yyyyMMddHHmmss local
	 * timestamp. The reported name falls back to pendingFilename when the target already exists or
	 * renameTo fails.
	 */
	private void renameRecordFile() 
	{
        if (pendingFilename !=null) {
        	if (Manager.isConnected()==false  || streamId!=null) {
        		      		
	    		File oldFile = null;
	    		File newFile = null;
	    		String newFileName = pendingFilename;
	    	    
	    		if (streamId!=null && resumeToken!=null) {
	    	    	String desc = resumeToken + streamId;
	    	    	// For the token ab and the stream id cd, the name is _YWJjZA.mp4.
	    	    	String fn = "_"+Base64.encodeToString(desc.getBytes(), Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
	    	    	fn+=".mp4";
	    	    	// With a null parent, pendingFilename is used as the whole path, so getParent
	    	    	// gives its folder.
	    	    	oldFile = new File((String) null, pendingFilename);
	    	    	newFile = new File(oldFile.getParent(), fn);
	    	    	newFileName=newFile.getPath();
	    		} else if (streamId==null && resumeToken!=null) {
	    			Log.i(TAG, "Stream id is null");
	    			oldFile = new File((String) null, pendingFilename);
	    			if (oldFile.getName().startsWith("_Li")) {
	    				SimpleDateFormat spd = new SimpleDateFormat("yyyyMMddHHmmss");	    					
	    				String fn = spd.format(new Date(System.currentTimeMillis()))+".mp4";
	    				newFile = new File(oldFile.getParent(), fn);
	    				newFileName=newFile.getPath();
	    			}
	    		}
		
	    		if (newFile!=null && newFile.exists()==false) {
	    			if (!oldFile.renameTo(newFile)) newFileName = pendingFilename;
	    		} else if (newFile!=null && newFile.exists()==true) {
	    			Log.w(TAG, String.format("File %s has exists", streamId));
	    			newFileName = pendingFilename;
	    		} else {
	    			// Neither case applied, so the reported name is still pendingFilename.
	    			Log.i(TAG, "offline record file name: "+newFileName);
	    		}
	    		
	    		onLocalFilename(newFileName);
        	}
        }
	}
	
	/**
	 * A null name is ignored, so an existing pending name is kept; a new name is tried for
	 * renaming at once.
	 */
	final void setPendingFilename(String pendingName)
	{
		if (pendingName==null) return;
		pendingFilename = pendingName;
				
		renameRecordFile();
	
	}
	
	/**
	 * Returns true without calling onConnectFail whenever a resume is either started or ruled out;
	 * otherwise returns the result of onConnectFail.
	 */
	final boolean handleConnectFailure(int code)
	{
		if (Manager.resumeLiveTimeout>0 && (Manager.recordStatus == Manager.RecordStatus.RECORDING
                || Manager.recordStatus == Manager.RecordStatus.PAUSE)) {
			// try resume live ...
			if (streamId==null || streamId.length()==0) {
				// cannot resume live
				Log.w(TAG, "resume live failed, abort reconnecting");
				// There is no stream id to resume with, so no reconnect happens and onConnectFail
				// is not called.
				return true;
			} else {
				// The flag must be set before the new connection thread starts, because the auth
				// packets that thread brings check it to choose the resume path.
				Manager.resumeLivePending=true;								
				
				Manager.pauseRecord();				
				// The cache is reset and the old connection closed before the same
				// VsConnectionThread runs again on a fresh Thread.
				FileCache.getInstance().reset();
				VsConnectionThread.getInstance().closeConnection();		
				new Thread(VsConnectionThread.getInstance()).start();
				onTryResumeLive();
				return true;
			}
		} else {
			renameRecordFile();
			return onConnectFail(code);
		}
	}
	
	// event callbacks
	public abstract boolean onConnected();
	public abstract boolean onHandshake();
    public abstract boolean onAuthResponse(boolean result);
    public abstract boolean onConnectFail(int code);
    public abstract boolean onTakePicture(String filename);
    public abstract boolean onRecordFinished(long amount, int duration);
    /**
     * Receives the final record path from renameRecordFile.
     */
    public abstract boolean onLocalFilename(String filename);
    
    // video uploading events
    public abstract boolean onParseVideoFileStart(int streamId, int frameCount);
    public abstract boolean onParseVideoFileEnd(int streamId, int frameCount, int p_dts);
    public abstract boolean onParseVideoFileUpdate(int streamId, int pos);
    public abstract boolean onTryResumeLive();
    /**
     * errorCode is the param of a stream-id packet whose id was empty.
     */
    public abstract boolean onResumeLiveFail(int errorCode);    
    public abstract void onResumeLiveOk();
    
    // upload file events
    public abstract boolean onUploadFileStart(String fileName);
    /**
     * fileId is option 226, given as a decimal string.
     */
    public abstract boolean onUploadFileEnd(String fileId, String fileName);
    public abstract boolean onStreamIdNotify(String _streamId);
    public abstract boolean onStreamUploaded(String fileName);
    
    // msg events
    public abstract boolean onRecvTextMessage(String userName, String body);
    public abstract boolean onRecvAudioMessage(int len, String extName);
}

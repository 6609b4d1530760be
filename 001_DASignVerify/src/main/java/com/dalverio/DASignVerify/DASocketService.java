/*
 * Keeps a pool of TCP connections to each server listed in dtcrypt.ini under the user's home
 * directory, passes request packets over them and returns length-prefixed replies. The static
 * initializer reads the connection count and the address list, sizes the shared per-device and
 * per-socket arrays, and calls DASS_Init to connect each slot, set its read timeout and log in.
 * DASS_Transport picks a device and socket at random and holds that socket's semaphore across one
 * send and receive. A failed send or receive calls DASS_Repair, and a failed repair stamps the
 * device's HsmFlage time so selection skips the device for 5 seconds. SM3_Select,
 * DASS_SM3_Transport and DASS_Release_Select keep one socket held across several exchanges, and
 * DASS_End and Hsmfinal log out and close the sockets.
 */
package com.dalverio.DASignVerify;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class DASocketService {

	/**
	 * These arrays, and the socket and stream arrays of DAJCE, are sized in the static block below
	 * from the DAJCE.DEVICENUM and DAJCE.SOCKETNUM that dtcrypt.ini sets.
	 */
	private static Semaphore[][] socketSemaphore;
	/**
	 * One fair permit per device. DASS_Transport takes it with tryAcquire, so only one thread at a
	 * time repairs all sockets of a device whose down stamp has aged past 5 seconds.
	 */
	private static Semaphore[] deviceSemaphore;
	/**
	 * Counts consecutive repair attempts per socket, checked against the cap in DASS_Repair.
	 */
	private static int[][] repairTimes;
	private static long[][] disTime;
	/**
	 * 0 means the device may be selected. Any other value is the currentTimeMillis at which a
	 * send, receive or repair on it last failed, and DASS_Transport waits until that is over 5000
	 * ms old before repairing the device.
	 */
	private static long[] HsmFlage;

	
 /**
  * Device and socket indices chosen by SM3_Select for this instance. DASS_SM3_Transport and
  * DASS_Release_Select read them, so they are only meaningful while a selection is open.
  */
 private int sm3SocketNum = 0;
 private int sm3DeviceNum = 0;
 /**
  * Static, so it is shared by all instances. It is 1 while some instance holds an SM3 selection
  * and 0 otherwise.
  */
 private static AtomicInteger sm3Flag = new AtomicInteger(0);

	static
	{

		// If the file or item cannot be read, DASS_ReadConfig returns null and the count falls
		// back to 5.
		String socketnum = DASS_ReadConfig("ConnectCount");
		if (socketnum == null) {
			DAJCE.SOCKETNUM = 5;
		}
		else
		{
			// A non-numeric value throws NumberFormatException here, which makes the class fail to
			// initialize.
			Integer socketnumber = new Integer(socketnum);
			DAJCE.SOCKETNUM =socketnumber.intValue();

			// Values outside 0 to 200 fall back to 5. A value of 0 is accepted and leaves every
			// device with no sockets.
			if (DAJCE.SOCKETNUM > 200 || DAJCE.SOCKETNUM < 0) {
				DAJCE.SOCKETNUM = 5;
			}
		}
		String[] IPAddress =DASS_ReadIPConfig("SserverIpAddresses");

		// One device per non-empty comma-separated address, in file order. For example "a,b,;"
		// gives two devices, and the address index is the device index used everywhere below.
		DAJCE.DEVICENUM = IPAddress.length;

		socketSemaphore = new Semaphore[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
		deviceSemaphore = new Semaphore[DAJCE.DEVICENUM];
		repairTimes = new int[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
		disTime = new long[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
		HsmFlage = new long[DAJCE.DEVICENUM];
		DAJCE.DAJCE_Socket = new Socket[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
		DAJCE.DAJCE_InputStreams = new InputStream[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
		DAJCE.DAJCE_OutputStreams = new OutputStream[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
		
		// DASS_Init must run after the allocations above, because it fills these arrays slot by
		// slot.
		DASS_Init();
	}
	
	/**
	 * Takes the first occurrence of Item in the first 800 bytes of the file, skips three
	 * characters after it and returns the text up to the next ';'. For example "ConnectCount =
	 * 06;" yields "06" because " = " is exactly three characters. Any exception, such as a missing
	 * file or a missing ';' giving a negative array size, returns null.
	 */
	private static String DASS_ReadConfig(String Item) {

		Util.Debug_Message("DASocketService.DASS_ReadConfig().\r\n");
		try {

			//  Get the conf path information
			String path = System.getProperty("user.home");
			Util.Debug_Message("the path of user home is :" + path);

			FileInputStream conf = new FileInputStream(path + "/dtcrypt.ini");

			//  Read the file 
			byte[] readData = new byte[800];
			// A single read may return fewer bytes than the file holds, and unread positions stay
			// zero.
			conf.read( readData );
			conf.close();
			String confData = new String( readData );

			int index = confData.indexOf(Item);
			index += Item.length();

			int semicolon = confData.indexOf(";", index );

			//  Get the value (like 06;)
			byte[] content = new byte[semicolon - index - 3];
			System.arraycopy(readData, index + 3, content, 0, content.length);

			return (new String(content));
		}
		catch (Exception e) {
			Util.Debug_Message("----->> DASocketService.DASS_ReadConfig() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Opens one socket to address devicenum on port 6006 with a 50 ms connect timeout and stores
	 * it and its streams at [devicenum][num] in the DAJCE arrays. The address list is re-read on
	 * every call. It returns 1 on any exception, and 0 on success or when the address entry is
	 * null.
	 */
	private static int DASS_Create(  int num,  int devicenum ) throws Exception {
		long time2 = 0;
		long time1 = 0;

		Util.Debug_Message("DASocketService.DASS_Create() => SocketNum: " + num + " & Devicenum:" + devicenum + ".\r\n");

		try {

			//  Read the IP address
			String[] serverIP = DASS_ReadIPConfig("SserverIpAddresses");


			Util.Debug_Message("DASocketService.DASS_Create() => Server_IP : " + serverIP[devicenum] + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => devicenum : " + devicenum + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => num : " + num + "\r\n");
			if (serverIP[devicenum] != null) {

				String version = System.getProperty("java.version", "");

				// On Java 1.5.0 the socket is built with Proxy.NO_PROXY so it connects directly;
				// otherwise the two branches are the same.
				if ( version.startsWith("1.5.0") ) {
					time1 = System.currentTimeMillis();
					DAJCE.DAJCE_Socket[devicenum][num] = new Socket(Proxy.NO_PROXY);
					DAJCE.DAJCE_Socket[devicenum][num].connect(new InetSocketAddress(serverIP[devicenum], 6006), 50);

				} else {
					time1 = System.currentTimeMillis();
					DAJCE.DAJCE_Socket[devicenum][num] = new Socket();
					DAJCE.DAJCE_Socket[devicenum][num].connect(new InetSocketAddress(serverIP[devicenum], 6006), 50);

				}

				DAJCE.DAJCE_InputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getInputStream();
				DAJCE.DAJCE_OutputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getOutputStream();


			}
		} catch (Exception e) {
			time2 = System.currentTimeMillis();
			Util.Debug_Message("DASocketService.DASS_Create() => Version is : " + System.getProperty("java.version", "") +" time is :  " + (time2-time1)+"ms\r\n");
          	Util.Debug_Message("----->> DASocketService.DASS_Create() => Error! " + num + "," + devicenum +  e.getMessage() + "\r\n");
			return 1;
		}

		return 0;
	}

	/**
	 * Writes the whole buffer and flushes. On the first failure it waits 500 ms, repairs the slot
	 * and writes once more. If that also fails, the device is stamped down and GeneralException is
	 * thrown. An interrupted pause throws without repairing.
	 */
	private static void DASS_Send(  byte[] sendData, int num,int devicenum ) throws IOException, GeneralException {
		long time2 = 0;
		Util.Debug_Message("DASocketService.DASS_Send() => SocketNum: " + num + " Devicenum:" + devicenum + " Length : " + sendData.length + ".\r\n");

		try {
			DAJCE.DAJCE_OutputStreams[devicenum][num].write(sendData);

			DAJCE.DAJCE_OutputStreams[devicenum][num].flush();

		} catch (Exception e) {
			Util.Debug_Message("----->> DASocketService.DASS_Send() => Error! " + e.getMessage() + "\r\n");
			try {
				Thread.sleep(500);

			} catch (Exception ee) {
				throw new GeneralException("Send Data to HSM Error!" + ee.getMessage());
			}

			try {
				DASS_Repair(num,devicenum);
				DAJCE.DAJCE_OutputStreams[devicenum][num].write(sendData);

				DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
			} catch (Exception ee) {
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Send Data to HSM Error!" + ee.getMessage());
			}
		}
	}

	/**
	 * A reply frame is a 4-byte big-endian length followed by that many payload bytes, and the
	 * returned array includes the header. For example, header 00 00 00 0A followed by 10 bytes
	 * returns 14 bytes.
	 */
	private static byte[] DASS_Receive(  int num,int devicenum ) throws IOException, GeneralException, SocketTimeoutException {
		long time2 = 0;

		Util.Debug_Message("DASocketService.DASS_Receive() => SocketNum: " + num + " Devicenum:" + devicenum + ".\r\n");
		try {
			byte[] reply = new byte[2000];
			byte[] tmp = new byte[2000];
			byte[] len=new byte[4];
			int recNum = 0;
			int datalen=0,recvlen=0,total=0,tmplen=0;

			// readFully waits for all four bytes, however the segments split them
			new DataInputStream(DAJCE.DAJCE_InputStreams[devicenum][num]).readFully(len);
			recvlen = len.length;
			System.arraycopy(len,0,tmp,total,recvlen);
			total += 4;

			datalen= Bytetoint(len);
			// Caps the payload at 1996 bytes so the whole frame fits in tmp. A negative value can
			// come from Bytetoint when the first header byte is 0x80 or more.
			if (datalen < 0 || datalen > tmp.length - 4) {
				throw new GeneralException("Receive Data from HSM Error! Invalid length: " + datalen);
			}

			// Read until exactly datalen bytes of payload have arrived
			while (true) {
				// Asks only for the bytes still missing, so nothing of a following frame is
				// consumed. Each chunk is appended to tmp at offset total.
				recNum = DAJCE.DAJCE_InputStreams[devicenum][num].read(reply, 0, datalen - tmplen);
				if (recNum < 0) {
					throw new GeneralException("Receive Data from HSM Error! Connection closed.");
				}
				tmplen += recNum;
				if(tmplen != datalen)
				{
					Util.Debug_Message("111111111111111111111 => total: " + total + " recNum:" + recNum + ".\r\n");
					System.arraycopy(reply,0,tmp,total,recNum);
					total += recNum;
					continue;
				}
				else
				{
					System.arraycopy(reply,0,tmp,total,recNum);
					total += recNum;
					break;
				}
			}
			total = 4 + datalen;
			if (total == 0 || total > reply.length) {

				Util.Debug_Message("----->> DASocketService.DASS_Receive() => Error!\r\n");
				try {
					Thread.sleep(500);

				} catch (Exception ee) {
					throw new GeneralException("Receive Data from HSM Error!" + ee.getMessage());
				}
				DASS_Repair( num,devicenum );
				throw new GeneralException("Receive Data from HSM Error!");
			}

			byte[] rtn = new byte[total];

			System.arraycopy(tmp, 0, rtn, 0, total);

			Util.Debug_Message("DASocketService.DASS_Receive() => Receive Data Length : " + total + ".\r\n");
			return rtn;
		} catch (Exception e) {
			// Any failure, including a read timeout, a bad length or a closed connection, leads to
			// a 500 ms pause and a repair. The method then always throws, so the caller has to
			// resend the request on the rebuilt connection.
			Util.Debug_Message("----->> DASocketService.DASS_Receive() => Error! " + e.getMessage() + "\r\n");
			try {
				Thread.sleep(500);

			} catch (Exception ee) {
				throw new GeneralException("Receive Data from HSM Error!" + ee.getMessage());
			}

			try {
				DASS_Repair(num,devicenum);
			} catch (Exception mm) {
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
			}

			throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
		}
	}

	/**
	 * Returns an index in [0, total) for positive total. For example, total 5 gives 0 to 4,
	 * because the loop keeps r below 1.
	 */
	private static int DASS_Select( int total ) {
		double r = 1;

		while ( r == 1 ) {
			r = Math.random();
		}

		return (int)(total * r);
  }

  /**
   * The logout package is sent before the streams and the socket are closed. Errors are swallowed
   * after a 500 ms pause and closing the socket (which closes its streams), so callers looping
   * over sockets continue with the next one.
   */
  private static void DASS_Clear(  int num,int devicenum ) throws Exception {
    Util.Debug_Message("DASocketService.DASS_Clear() => SocketNum: " + num + " Devicenum:" + devicenum + ".\r\n");
    try {
      // Construct logout package
      byte[] logout = DAPackage.Pkg_Data_Logout();

      // Send Logout package
      DAJCE.DAJCE_OutputStreams[devicenum][num].write(logout);
      DAJCE.DAJCE_OutputStreams[devicenum][num].flush();


		// The streams are closed before the socket.
		DAJCE.DAJCE_InputStreams[devicenum][num].close();

		DAJCE.DAJCE_OutputStreams[devicenum][num].close();

		DAJCE.DAJCE_Socket[devicenum][num].close();

    } catch (Exception e) {
      Thread.sleep(500);
      Util.Debug_Message("----->> DASocketService.DASS_Clear() => Error! " + e.getMessage() + "\r\n");
      // A slot that never connected has null streams, so the write above throws and only this null
      // check keeps the close from failing too.
      if (DAJCE.DAJCE_Socket[devicenum][num] != null) DAJCE.DAJCE_Socket[devicenum][num].close();
    }
  }
  
  private static void DASS_Repair( int num ,int devicenum)
    throws GeneralException
  {
    Util.Debug_Message("DASocketService.DASS_Repair() => SocketNum: " + num + " Devicenum:" + devicenum + ".\r\n");

    // The post-increment lets counts 0 to 101 through. From the 103rd consecutive call without a
    // successful handshake, repair throws without trying to connect, so callers mark the device
    // down. The count goes back to 0 only after a "Hello,host!" reply or in DASS_Init. This also
    // bounds the mutual recursion between DASS_Repair and DASS_Receive, since a failed receive
    // calls repair again.
    if( repairTimes[devicenum][num]++ > 101 )
    {
		throw new GeneralException("Connecting HSM Error! Too many repairs.");
    }

    // Order matters: clear the old socket, create a new one, set the timeout, send the login
    // packet and check the reply. The result of DASS_Create is not checked, so a failed connect
    // shows up as an exception from one of the later steps.
    try {
      DASS_Clear( num ,devicenum);
      DASS_Create( num,devicenum );
      
      //  Read the Socket time out
      String time = DASS_ReadConfig("SocketTimeOut");
      // SocketTimeOut is read in seconds and multiplied by 1000 for setSoTimeout. A missing or
      // non-numeric value throws, and the repair then fails.
      Integer time0 = new Integer(time);
      int timeout = time0.intValue();
      
      Util.Debug_Message("DASocketService.DASS_Repair() => SocketTimeOut: " + timeout + " seconds.\r\n");
      //  Set the time out
      DAJCE.DAJCE_Socket[devicenum][num].setSoTimeout(timeout * 1000);
      
      //  Send Password
      //  Get the password

      String password = DASS_GetPassword();


	  byte[] init = DAPackage.Pkg_Data(DAPackage.PKGDATA_LOGIN, 0, null, 0, null, 0, 0, 0, null, null, password, null, 0, null);

      DAJCE.DAJCE_OutputStreams[devicenum][num].write( init );
      DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
      
      byte[] receiveBuff = DASS_Receive( num,devicenum );
      byte[] receiveData = DAPackage.UnPkg_Data_Login( receiveBuff );

      byte[] rv = new byte[11];
      // A login reply shorter than 11 bytes makes this copy throw, which counts as a failed
      // repair.
      System.arraycopy( receiveData, 0, rv, 0, 11 );

      if( !Util.compareBytes(rv, "Hello,host!".getBytes()) ) {
        Util.Debug_Message("----->> DASocketService.DASS_Repair() => Connecting HSM Error!.\r\n");
        throw new GeneralException("Connecting HSM Error!");
      }
      
      // The counter is reset only after a matching handshake.
      repairTimes[devicenum][num] = 0;
    } catch(Exception e) {
      Util.Debug_Message("----->> DASocketService.DASS_Repair() => Connecting HSM Error! " + e.getMessage() + "\r\n");
      throw new GeneralException("Connecting HSM Error!" + e.getMessage());
    }
  }
	protected void finalize() {
		Util.Debug_Message("finalize().\r\n");
	}

	/**
	 * Logs out and closes every slot of every device, including empty ones, which DASS_Clear
	 * handles in its catch with a 500 ms pause each. An exception can only escape DASS_Clear from
	 * an interrupted pause, and it stops the whole loop.
	 */
	public static void Hsmfinal() throws GeneralException {
		Util.Debug_Message("Hsmfinal().\r\n");
		for(int j=0;j<DAJCE.DEVICENUM;j++)
		{
			try {
				for ( int i = 0; i < DAJCE.SOCKETNUM; i ++ ) {
					DASS_Clear( i ,j);
				}
			}
			catch (Exception e) {
				throw new GeneralException("DASS_Clear HSM Error!" + e.getMessage());
			}
		}
	}




	/**
	 * Loops until one exchange succeeds and has no attempt limit, so it keeps retrying while no
	 * device answers.
	 */
	public static byte[] DASS_Transport(  byte[] sendData ) throws java.lang.Exception, GeneralException{
		int socketNum = 0;
		int deviceNum = 0;
		int selectTimes = 0;
		int selectFlag = 0;
		int linkFlag = 0;
		int sleepFlag = 0;
		int i = 0;
		long time2 = 0;

		byte[] recvData = new byte[16];

		int linkToJmj = 0 ;
		int getRes = 0;
		
		Util.Debug_Message("DASocketService.DASS_Transport() begin.\r\n");
		while(true)
		{
			linkFlag = 0;
			linkToJmj++;
			socketNum = 0;
			deviceNum = 0;

			try {
				// Select Socket
				//    CIRCLE MODE
				selectTimes = 0;
				selectFlag = 0;

				// Each selection round makes up to DEVICENUM × SOCKETNUM × 5 random picks. For
				// example, 2 devices with 5 sockets each give 50.
				while(selectTimes < DAJCE.DEVICENUM * DAJCE.SOCKETNUM * 5)
				{
					selectTimes ++;
					deviceNum = DASS_Select(DAJCE.DEVICENUM);
					socketNum = DASS_Select(DAJCE.SOCKETNUM);
					// A device that is not marked down is taken at once.
					if(HsmFlage[deviceNum] == 0)
					{
						selectFlag = 1;
						break;
					}
          
					time2 = System.currentTimeMillis();
					// A pick on a down device whose stamp is 5000 ms old or newer is discarded at
					// the continue below.
					if(time2 - HsmFlage[deviceNum] > 5000)
					{
						// A thread that loses this race skips the repair. Its i is then below
						// SOCKETNUM, so the else branch renews the down stamp.
						if(deviceSemaphore[deviceNum].tryAcquire()) {		
							
							for (i = 0; i < DAJCE.SOCKETNUM; i++) {
								sleepFlag = 0;								 
				
								// Tries each socket's semaphore three times with two 50 ms pauses
								// between tries. A socket that stays busy aborts the repair of the
								// device.
								while (!socketSemaphore[deviceNum][i].tryAcquire() && (++sleepFlag) <= 2) {
									Thread.sleep(50);
								}
								if (sleepFlag > 2) {
									Util.Debug_Message("----->> DASocketService.SelectHsm => Error! \r\n");
									selectFlag = 0;
									break;
								}					
								Util.Debug_Message("Acquire socketSemaphore");

								try{
									// The socket's semaphore is held during the repair so that no
									// transfer uses the connection while it is rebuilt. The first
									// failed repair stops the loop.
									DASS_Repair(i,deviceNum);
									socketSemaphore[deviceNum][i].release();
									Util.Debug_Message("Repair Device deviceNum:" +deviceNum+"socketNum:" + i+"\r\n");

								}
								catch(Exception e){
									socketSemaphore[deviceNum][i].release();
									break;
								}
										 
								Util.Debug_Message("Release socketSemaphore");

							}
							deviceSemaphore[deviceNum].release();
						}

						// The device is cleared only when every one of its sockets was repaired.
						// The random socketNum picked above is then used.
						if (i == DAJCE.SOCKETNUM)
						{
							HsmFlage[deviceNum] = 0;
							selectFlag = 1;
							break;
						}
						else
						{
							selectFlag = 0;
							time2 = System.currentTimeMillis();
							HsmFlage[deviceNum] = time2;
						}
					}
					else
					{
						continue;
					}
				}
				// With no usable pick in this round, the whole selection starts again.
				if (selectFlag == 0) {
				   	Util.Debug_Message("----->> DASocketService.SelectHsm => Error! \r\n");
				   	continue;
				}
				// From here the chosen socket's semaphore is held while linkFlag is 2. getRes is
				// not reset between rounds, so once it passes 30 × SOCKETNUM, each later round
				// gets only one tryAcquire before restarting.
				linkFlag = 2;
				// Use Semaphore
				while(!socketSemaphore[deviceNum][socketNum].tryAcquire())
				{
					deviceNum = DASS_Select(DAJCE.DEVICENUM);
					socketNum = DASS_Select(DAJCE.SOCKETNUM);
					getRes++;
					if(getRes > 30 * DAJCE.SOCKETNUM)
					{
						linkFlag = 1;
						break;
					}
				}

				if (linkFlag == 2)
				{
					// Send Data
					Util.Debug_Message("DASocketService.DASS_Transport() => SocketNum : " + socketNum + " Devicenum:" + deviceNum + ".\r\n");
					// The request and its reply travel on the same held socket, so no other
					// thread's frame can interleave on that connection.
					DASS_Send( sendData, socketNum, deviceNum );

					// Receive Data
					recvData = DASS_Receive( socketNum, deviceNum );

					// On success the semaphore is released here. On an exception the catch below
					// releases it, but only when linkFlag is 2, so a semaphore that was never
					// acquired is never released.
					socketSemaphore[deviceNum][socketNum].release();
					break;
				}
				else
				{
					continue;
				}
			} catch (Exception e) {

				try
				{
					if(linkFlag ==2) 	socketSemaphore[deviceNum][socketNum].release();

				}
				catch (Exception e1)
				{
				}
				// After logging, the outer loop selects again and resends the request. A request
				// may therefore reach a device more than once.
				Util.Debug_Message("----->> DASocketService.DASS_Transport() => Error! please check JMJ"+  e.getMessage() + "\r\n");
				
			}
		}

	  Util.Debug_Message("DASocketService.DASS_Transport() end.\r\n\r\n");
	  return recvData;
  }







 /**
  * This method must be paired with DASS_Release_Select. The chosen socket's semaphore stays held
  * in between so that any number of DASS_SM3_Transport calls go over the same connection. The wait
  * to set the static sm3Flag from 0 to 1 serializes users across all instances, while the chosen
  * indices are stored per instance.
  */
 public synchronized void SM3_Select() throws java.lang.Exception, GeneralException{

	int selectTimes = 0;
	int selectFlag = 0;
	int linkFlag = 0;
	int sleepFlag = 0;
	int i = 0;

	// Spins in 10 ms steps until no other SM3 selection is open.
	while(!sm3Flag.compareAndSet(0, 1))
	{
		Thread.sleep(10);
	}

	byte[] recvData = new byte[16];

	int linkToJmj = 0 ;
	int getRes = 0;

	Util.Debug_Message("DASocketService.SM3_Select() begin.\r\n");
	while(true)
	{
		linkFlag = 0;
		linkToJmj++;
		sm3SocketNum = 0;
		sm3DeviceNum = 0;

		try {
		    // Select Socket
		    //    CIRCLE MODE
		    selectTimes = 0;
		    selectFlag = 0;

		    while(selectTimes < DAJCE.DEVICENUM * DAJCE.SOCKETNUM * 5)
		    {
			    selectTimes ++;
			    sm3DeviceNum = DASS_Select(DAJCE.DEVICENUM);
			    sm3SocketNum = DASS_Select(DAJCE.SOCKETNUM);
				 	// Only devices not marked down are considered. Down devices are not repaired
				 	// here, unlike in DASS_Transport.
				 	if(HsmFlage[sm3DeviceNum] == 0)  //flag为0
					{
						sleepFlag = 0;
						while (!socketSemaphore[sm3DeviceNum][sm3SocketNum].tryAcquire() && (++sleepFlag) <= 2) {
							Thread.sleep(50);
						}
						// Success here means the semaphore was acquired and stays held until
						// DASS_Release_Select.
						if (sleepFlag <= 2) {
							selectFlag = 1;             //select没有问题，退出循环
							break;
						}
						else selectFlag = 0;
					}

				}

				// The continue retries with sm3Flag still set, so other instances keep waiting.
				if (selectFlag == 0) {
		    	Util.Debug_Message("----->> DASocketService.SM3_Select => Error! \r\n");
		    	continue;
				}
				Util.Debug_Message("======>> DASocketService.SM3_Select => OK! \r\n");


		}
		catch (Exception e) {
			// Clearing the flag on an exception, such as an interrupted sleep, keeps other
			// instances from spinning forever.
			sm3Flag.set(0);
			throw new GeneralException("SM3_Select Error! " + e.getMessage());
		}
		Util.Debug_Message("11111111111111111111111111111  DASS_Select OK\r\n");
		break;
		}
}

/**
 * getAndSet clears the flag and releases the semaphore only if a selection was open, so a second
 * call does not release twice.
 */
public void DASS_Release_Select(){
	if(sm3Flag.getAndSet(0) != 0) socketSemaphore[sm3DeviceNum][sm3SocketNum].release();
	Util.Debug_Message("11111111111111111111111111111  DASS_Release_Select OK\r\n");
}


/**
 * Uses the indices chosen by SM3_Select and must be called between SM3_Select and
 * DASS_Release_Select. It returns null on failure instead of throwing. Because linkFlag stays 0
 * here, the semaphore remains held and the caller still has to call DASS_Release_Select.
 */
public byte[] DASS_SM3_Transport(  byte[] sendData ) throws java.lang.Exception, GeneralException{

	int selectTimes = 0;
  int selectFlag = 0;
  int linkFlag = 0;
  int sleepFlag = 0;
  int i = 0;

	byte[] recvData = new byte[16];

	int linkToJmj = 0 ;
	int getRes = 0;

	Util.Debug_Message("DASocketService.DASS_SM3_Transport() begin.\r\n");

		try {

			Util.Debug_Message("DASocketService.DASS_SM3_Transport() => SocketNum : " + sm3SocketNum + " Devicenum:" + sm3DeviceNum + ".\r\n");
			DASS_Send(sendData, sm3SocketNum, sm3DeviceNum);

			// Receive Data
			recvData = DASS_Receive(sm3SocketNum, sm3DeviceNum);
			Util.Debug_Message("DASocketService.DASS_SM3_Transport() end.\r\n\r\n");
			return recvData;
		} catch (Exception e) {
			if(linkFlag ==2) 	socketSemaphore[sm3DeviceNum][sm3SocketNum].release();
			Util.Debug_Message("----->> DASocketService.DASS_SM3_Transport() => Error! " + e.getMessage() + "\r\n");
			return null;
		}
  }

	/**
	 * Recreates each device semaphore and resets every repair counter. Each slot with no socket
	 * object gets a new semaphore, a connection, a read timeout and a login. Failures are only
	 * counted in HsmSocketNum and logged, so initialization never fails as a whole.
	 */
	public static void DASS_Init(){
		String password = new String();
		int HsmSocketNum = 0;

		Util.Debug_Message("DASocketService.DASS_Init().\r\n");
		//  Read the Socket time out
		String time = DASS_ReadConfig("SocketTimeOut");
		try {

			// If this fails, password stays as the empty string it was initialized to, unless
			// DASS_GetPassword itself returned null.
			password = DASS_GetPassword();

		} catch (Exception e) {
			Util.Debug_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();
		}



		for(int j=0;j<DAJCE.DEVICENUM;j++)
		{
			 // The device semaphores are replaced on every call, including for devices whose slots
			 // are all skipped.
			 deviceSemaphore[j] = new Semaphore(1,true);

			 for(int i=0;i<DAJCE.SOCKETNUM;i++) {
				 try {
					 Util.Debug_Message("DASocketService.DASS_Init():j=" + j + ",i=" + i + "\r\n");
					 repairTimes[j][i] = 0;
					 // Slots that already hold a socket object keep their socket and their old
					 // semaphore.
					 if (DAJCE.DAJCE_Socket[j][i] != null) {
						 continue;
					 }
					 // Every slot gets its semaphore, so that a slot whose connect fails here is
					 // repaired when it is selected.
					 socketSemaphore[j][i] = new Semaphore(1, true);
					 int m = DASS_Create(i, j);
					 if (m != 0) {
						 HsmSocketNum++;
						 continue;
					 }
					 // SocketTimeOut was read once before the loops. A null or non-numeric value
					 // makes this line throw for every connected slot, and each one is counted as
					 // a failure.
					 Integer time0 = new Integer(time);
					 int timeout = time0.intValue();

					 Util.Debug_Message("DASocketService.DASS_Init() => SocketTimeOut: " + timeout + " seconds.\r\n");
					 //  Set the time out

					 DAJCE.DAJCE_Socket[j][i].setSoTimeout(timeout * 1000);

					 //  Send the password when init
					 byte[] init = DAPackage.Pkg_Data(DAPackage.PKGDATA_LOGIN, 0, null, 0, null, 0, 0, 0, null, null, password, null, 0, null);
					 // DASS_Send repairs and resends once on failure, so this login may itself go
					 // through DASS_Repair.
					 DASS_Send(init, i, j);


					 //  Receive Data
					 byte[] receiveBuff = DASS_Receive(i, j);

					 //  Unpackage receive data
					 byte[] receiveData = DAPackage.UnPkg_Data_Login(receiveBuff);

					 byte[] rv = new byte[11];
					 System.arraycopy(receiveData, 0, rv, 0, 11);
					 if (!Util.compareBytes(rv, "Hello,host!".getBytes())) {
						 HsmSocketNum++;
						 Util.Debug_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error!\r\n");
					 }
					 // The down stamp is cleared once any handshake reply arrives, whether or not
					 // it matched.
					 HsmFlage[j] = 0;
				 }
				 catch (Exception e) {
					 HsmSocketNum++;
					 Util.Debug_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error! " + e.getMessage() + "\r\n");
					 e.printStackTrace();
				 }

			 }
		}
	}

	/**
	 * Logs out and closes only slots that hold a socket. Errors are caught per device, so an
	 * interrupted pause ends that device's loop but not the others.
	 */
	public static void DASS_End() {

		Util.Debug_Message("DASocketService.DASS_End().\r\n\r\n");


		for(int j=0;j<DAJCE.DEVICENUM;j++)
		{
			try {
				for ( int i = 0; i < DAJCE.SOCKETNUM; i ++ ) {
					if(DAJCE.DAJCE_Socket[j][i] != null)
					{
						DASS_Clear( i,j );
					}
				}
			} catch (Exception e) {
				Util.Debug_Message("----->> DASocketService.DASS_End() => Error! " + e.getMessage() + "\r\n");
				e.printStackTrace();
			}
		}
	}






	/**
	 * Takes the text between Item plus three characters and the next ';' in the first 1000 bytes,
	 * splits it on commas and drops empty entries while keeping order. Returns null on any
	 * exception.
	 */
	private static String[] DASS_ReadIPConfig(String Item) {
		Util.Debug_Message("DASocketService.DASS_ReadIPConfig().\r\n");
		try {

			//  Get the conf path information
			String path = System.getProperty("user.home");

			FileInputStream conf = new FileInputStream(path + "/dtcrypt.ini");

			//  Read the file
			byte[] readData = new byte[1000];
			conf.read( readData );
			conf.close();
			//  Search SServerIP
			String confData = new String( readData );

			int index = confData.indexOf(Item);
			index += Item.length();

			//  Get the server ip(like 10.1.11.130,;)
			String content = confData.substring(index + 3, confData.indexOf(";", index));
			//check , && Processing multiple connection devices
			String newipcontent[] = content.split(",");  //分割得到时包含，空字符串！
			// split removes only trailing empty strings, so "a,,b" still gives an empty middle
			// entry. The empties are counted first so the result array is sized exactly.
			int countnum = 0;
			for(int k =0;k<newipcontent.length ;k++){
				if(newipcontent[k] == null || newipcontent[k].length() == 0)
				{
					countnum ++;
				}
			}
			String ipcontent[] = new String[newipcontent.length - countnum]; //去除空字符串的ip地址
			int j=0;
			for(int i=0;i<newipcontent.length;i++)
			{
				if(newipcontent[i] != null && newipcontent[i].length() != 0)
				{
					ipcontent[j++] = newipcontent[i];
				}

			}

			return ipcontent;

		} catch (Exception e) {
			Util.Debug_Message("----->> DASocketService.DASS_ReadIPConfig() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Turns digits and uppercase A to F, two characters per byte, into bytes, and returns null for
	 * odd lengths. For example "1F": '1' is below 0x41 and gives 1, shifted to 0x10; 'F' gives
	 * 0x46 − 0x41 + 10 = 15; the sum is 0x1F.
	 */
	private static byte[] Data_Txt2Bin(  byte[] txtData, int txtDataLen ) {

		if ( (txtDataLen % 2) != 0 ) {
			return null;
		}

		int binDataLen = (txtDataLen >> 1);

		byte[] binData = new byte[binDataLen];
		Integer n1 = 0;
		byte t=0;
		int n =0;
		int k=0;
		for ( int i = 0; i < binDataLen; i ++ ) {

			if ( txtData[k] < 0x41 ) {
				n=txtData[k] - 0x30;
				n1 = new Integer(n);
				t = n1.byteValue();
				t <<= 4;
			} else {
				n=txtData[k] - 0x41 + 10;
				n1 = new Integer(n);
				t = n1.byteValue();
				t <<= 4;
			}

			k ++;

			if ( txtData[k] < 0x41 ) {
				n=txtData[k] - 0x30;
				n1 = new Integer(n);
				t += n1.byteValue();
			} else {
				n=txtData[k] - 0x41 + 10;
				n1 = new Integer(n);
				t += n1.byteValue();
			}

			k++;

			// Bytes above 0x7F, such as "FF", wrap to negative byte values but keep the same bit
			// pattern.
			binData[i] = t;
		}

		return binData;
	}

	/**
	 * Returns whatever Base64.decode gives for indata, and any exception from it propagates.
	 */
	public static byte[] Decrypt(byte[] indata, byte[] key)
			throws Exception {

		//  Decode the data (the key is not used)
		byte[] decryptdata = Base64.decode(indata);

		return decryptdata;
	}
	/**
	 * Reads the PassWord item, decodes it with Decrypt and builds a String with the platform
	 * charset. Any failure, including a missing item that leaves passwordstring null, returns
	 * null.
	 */
	private static String DASS_GetPassword() throws Exception {

		//  Get password key
		String keystring = "PLACEHOLDER_KEY";
		Util.Debug_Message("DASocketService.DASS_GetPassword().\r\n");

		try {

			//  Get the encrypted password information
			String passwordstring = DASS_ReadConfig("PassWord");

			//  Decrypt the password
			byte[] decryptdata = Decrypt(passwordstring.getBytes(), keystring.getBytes());

			String password = new String(decryptdata);

			return password;
		} catch (Exception e) {
			Util.Debug_Message("----->> DASocketService.GetPassword() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();

			return null;
		}
	}
	private static int Bytetoint(byte[] lenBytes)
	   {
		   int rv = 0;
		   int i = 0;
			int len = lenBytes.length;

		  for(i=0;i<len;i++)
		  {
			   // (b + 256) % 256 maps a signed byte to 0 to 255, read big-endian. For example 00
			   // 00 01 02 gives 258, and a first byte of 0x80 or more overflows to a negative int.
			   rv=rv*256+((lenBytes[i]+256)%256);
		  }
		  return(rv);
		}
}

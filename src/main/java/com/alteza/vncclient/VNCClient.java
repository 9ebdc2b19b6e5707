/*
 * Opens a VNC (RFB) connection and sends keyboard input to the remote desktop. Connect opens a
 * socket with timeouts and then runs the handshake steps in a fixed order, each reading what the
 * server sends after the previous step's write. ProtocolVersion sets m_rfbProtocol and the
 * security readers set m_rfbSecType, and later steps branch on both. The state becomes
 * VCS_CONNECTED only after ServerInit has been read. SendString and SendKeyPress break text into
 * KeyEvent messages written by SendKeyEvent, which requires IsConnected. Failures are thrown as
 * VNCException with an ERR_ code, and an I/O failure tears the connection down.
 */
package com.alteza.vncclient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

public class VNCClient {

	public static final int ERR_OK = 0;
	public static final int ERR_ERR = 1;
	public static final int ERR_UNKNOWN_HOST = 2;
	public static final int ERR_SECURITY = 3;
	public static final int ERR_READ_TCPIP = 4;
	public static final int ERR_READ_SECRES = 5;
	public static final int ERR_INVALID_PASSWORD = 6;
	public static final int ERR_ENCRYPTION_DES = 7;
	public static final int ERR_CANT_SEND_INIT = 8;
	public static final int ERR_CANT_READ_INIT = 9;
	public static final int ERR_CANT_SEND_KEYEVENT = 10;
	public static final int ERR_VNC_NOT_CONNECTED = 11;
	public static final int ERR_INVALID_ARG = 12;
	public static final int ERR_CANT_DISCONNECT = 13;
	public static final int ERR_CANT_CONNECT = 14;
	public static final int ERR_CANT_READ_PROTOCOL = 15;
	public static final int ERR_WRONG_PROTOCOL = 16;
	public static final int ERR_CANT_DETER_PROTOCOL = 17;
	public static final int ERR_CANT_SEND_SECTYPE = 18;

	/**
	 * X11 keysyms, the key codes that RFB KeyEvent messages carry, for Tab and Return.
	 */
	public static final int KEY_CODE_TAB = 0xFF09;
	public static final int KEY_CODE_RETURN = 0xFF0D;

	/**
	 * VCS_CONNECTING_PROCESS lasts for the whole handshake; IsConnected reports false until the
	 * state moves to VCS_CONNECTED.
	 */
	public enum VNC_CLIENT_STATE {
		VCS_DISCONNECTED,
		VCS_CONNECTED,
		VCS_CONNECTING_PROCESS,
	}

	public VNC_CLIENT_STATE getState() {
		return m_State;
	}

	public  String getDesktopName() {
		return m_rfbDesktopName;
	}

	/**
	 * Only these three versions are spoken; servers announcing major version 4 or higher are
	 * answered as 3.8.
	 */
	private enum VNC_RFB_PROTOCOL {
		VRP_UNKNOWN,
		VRP_3_3,
		VRP_3_7,
		VRP_3_8,
	}

	/**
	 * ST_NONE and ST_VNC correspond to the RFB security-type numbers 1 and 2.
	 */
	private enum VNC_RFB_SECURITY_TYPE {
		ST_INVALID,
		ST_NONE,
		ST_VNC,
	}

	private Socket m_requestSocket;
	private DataInputStream m_in;
	private DataOutputStream m_out;
	private VNC_CLIENT_STATE m_State = VNC_CLIENT_STATE.VCS_DISCONNECTED;
	private String m_sHost;
	private int m_port;
	private String m_sPassword;
	private String m_rfbDesktopName;
	private VNC_RFB_PROTOCOL m_rfbProtocol = VNC_RFB_PROTOCOL.VRP_UNKNOWN;
	private VNC_RFB_SECURITY_TYPE m_rfbSecType = VNC_RFB_SECURITY_TYPE.ST_INVALID;

	/**
	 * Milliseconds; the socket timeout bounds every blocking read, so a silent server makes a read
	 * fail after 5 seconds with an IOException, which is turned into the read step's error code.
	 */
	public static final int DEF_CONNECT_TIMEOUT = 5000;
	public static final int DEF_SOCKET_TIMEOUT = 5000;

	// Sends each byte as a key press; LF and TAB are mapped to RETURN and TAB keys.
	public int SendString(String sStr) throws VNCException {
		if (sStr == null || sStr.length() == 0)
			return ERR_INVALID_ARG;

		// Latin-1, whose codes are the key codes of the same characters; each byte becomes its own
		// key press.
		byte[] byteStr = sStr.getBytes(Charset.forName("ISO-8859-1"));
		for (int i = 0; i<byteStr.length; i++) {
			// Newline (10) and tab (9) become their keysyms, and every other byte is masked with
			// 0xFF so that Latin-1 bytes above 127, which are negative in Java, become their
			// codes: 'é' is byte -23 and is sent as key 233; a carriage return (13) is sent as
			// plain key 13.
			if (byteStr[i] == 10)
				SendKeyPress(KEY_CODE_RETURN);
			else
				if (byteStr[i] == 9)
					SendKeyPress(KEY_CODE_TAB);
				else
					SendKeyPress(byteStr[i] & 0xFF);
		}

		return ERR_OK;
	}

	/**
	 * Down, then up; if the down event fails, the exception leaves the method, so no up event is
	 * sent.
	 */
	public void SendKeyPress(int key) throws VNCException {
		SendKeyEvent(true, key);
		SendKeyEvent(false, key);
	}

	/**
	 * Builds the 8-byte KeyEvent: type 4, the down flag, two zero padding bytes from the fresh
	 * array, then the keysym big-endian, so 0xFF0D gives bytes 00 00 FF 0D. On a write failure the
	 * connection is closed before throwing; if that close itself fails, its ERR_CANT_DISCONNECT
	 * exception propagates instead.
	 */
	public void SendKeyEvent(boolean bDownUp, int key) throws VNCException {
		if (!IsConnected())
			throw new VNCException("VNC server doesn't connected.", ERR_VNC_NOT_CONNECTED);

		try {
			byte [] buf = new byte[8];
			buf[0] = 4; // Key event message
			buf[1] = (byte)(bDownUp ? 1 : 0); // Up/Down flag
			buf[7] = (byte)(key & 0xff);
			buf[6] = (byte)((key >> 8) & 0xff);
			buf[5] = (byte)((key >> 16) & 0xff);
			buf[4] = (byte)((key >> 24) & 0xff);
			m_out.write(buf);
		} catch (IOException e) {
			Disconnect();
			throw new VNCException("Cannot send KeyEvent.", ERR_CANT_SEND_KEYEVENT);
		}
	}

	public boolean IsConnected() {
		// Every condition must hold, so a socket that is still open during the handshake does not
		// count as connected.
		return (m_requestSocket != null && m_out != null && m_in != null
				&& m_requestSocket.isConnected()
				&& !m_requestSocket.isInputShutdown()
				&& !m_requestSocket.isOutputShutdown()
				&& m_State == VNC_CLIENT_STATE.VCS_CONNECTED);
	}

	// VNC connection process will occur.
	public int Connect(String sHost, int port, String sPassword) throws VNCException {
		// Returned as is for bad arguments; port 0 and a host that is blank after trimming are
		// rejected without an exception.
		int _result = ERR_INVALID_ARG;

		// Parameters verification.
		if (sHost == null || sPassword == null
				|| port == 0 || sHost.length() == 0)
			return _result;

		sHost = sHost.trim();
		if (sHost.length() == 0)
			return _result;

		if (IsConnected()) {
			// The host matches case-insensitively and the password exactly; the same triple
			// returns ERR_OK without a new handshake, while anything else closes the old link
			// first.
			if (m_sHost.equalsIgnoreCase(sHost) && m_port == port
					&& m_sPassword.equals(sPassword)) {
				// already connected
				return ERR_OK;
			} else {
				Disconnect();
			}
		}

		// Save connection data.
		m_sHost = sHost;
		m_port = port;
		m_sPassword = sPassword;

		// Set before the socket opens, so IsConnected stays false for the whole handshake.
		m_State = VNC_CLIENT_STATE.VCS_CONNECTING_PROCESS;

		try
		{
			OpenSocket();

			// The order follows the RFB handshake: the version picked here decides how
			// SecurityType reads the server's offer and whether SendChoosenSecurityType writes
			// anything.
			ProtocolVersion();
			SecurityType();
			SendChoosenSecurityType();
			SecurityHandshake();
			SendClientInit(true);
			ReadServerInit();
			m_State = VNC_CLIENT_STATE.VCS_CONNECTED;

			// On success this method returns only ERR_OK; failures are thrown, not returned.
			_result = ERR_OK;
		}
		catch(VNCException e) {
			// Closes whatever was opened so far and resets the state, then rethrows the same
			// exception so the caller reads the step's code via getErrID.
			Disconnect();
			_result = e.getErrID();
			m_State = VNC_CLIENT_STATE.VCS_DISCONNECTED;
			System.out.println(e.getMessage());
			throw e;	// throw an error.
		}

		return _result;
	}

	private void SendClientInit(boolean bShare) throws VNCException {
		try {
			// ClientInit is a single shared-flag byte; nonzero asks the server to keep other
			// clients connected.
			m_out.write(bShare ? 1 : 0);
		} catch (IOException e) {
			throw new VNCException("Cannot send ClientInit.", ERR_CANT_SEND_INIT);
		}
	}

	private void ReadServerInit() throws VNCException {
		try {
			// ServerInit begins with 20 fixed bytes (framebuffer width, height and pixel format),
			// which are read and dropped; the desktop name follows as a length-prefixed string.
			byte [] buf = new byte[20];
			m_in.readFully(buf, 0, 20);
			m_rfbDesktopName = ReadServerString();
		} catch (IOException e) {
			throw new VNCException("Cannot read ServerInit.", ERR_CANT_READ_INIT);
		}
	}

	private void SendChoosenSecurityType() throws VNCException {
		// For RFB protocol less then 3.7, security type should not be sent.
		if (m_rfbProtocol == VNC_RFB_PROTOCOL.VRP_3_3) {
			return;
		}

		try {
			// Writes the same type number that the security reader accepted from the server's
			// list.
			if (m_rfbSecType == VNC_RFB_SECURITY_TYPE.ST_NONE)
				m_out.write(1);
			else if (m_rfbSecType == VNC_RFB_SECURITY_TYPE.ST_VNC)
				m_out.write(2);
			else
				throw new VNCException("Cannot send security type (unsupported type).", ERR_CANT_SEND_SECTYPE);
		} catch (IOException e) {
			throw new VNCException("Cannot send security type.", ERR_CANT_SEND_SECTYPE);
		}
	}

	private void SecurityHandshake() throws VNCException {
		// With no security, only 3.8 servers send a SecurityResult; 3.3 and 3.7 go straight on to
		// ClientInit. VNC authentication always ends with a result.
		switch (m_rfbSecType) {
		case ST_NONE:
			if (m_rfbProtocol == VNC_RFB_PROTOCOL.VRP_3_8)
				ReadSecurityResult();
			break;

		case ST_VNC:
			VNCAuthentication();
			break;

		default:
			break;
		}
	}

	private void VNCAuthentication() throws VNCException {
		try {
			// The server sends a 16-byte challenge; the response computed from it and the password
			// is written back unchanged before the result is read.
			byte [] buf = new byte[16];
			m_in.readFully(buf, 0, 16);

			VNCAuthentication vncau = new VNCAuthentication();
			byte [] bufEnc = vncau.EncryptChallenge(buf, m_sPassword);

			m_out.write(bufEnc);

			ReadSecurityResult();
		} catch (IOException e) {
			throw new VNCException("Cannot read security info.", ERR_READ_TCPIP);
		}
	}

	private void ReadSecurityResult() throws VNCException {
		try {
			// A 4-byte big-endian status where 0 means success; only 3.8 follows a failure with a
			// reason string, so older versions get a fixed message.
			int res = m_in.readInt();
			if (res != 0) {
				String sErr = "Security handshake error";
				if (m_rfbProtocol == VNC_RFB_PROTOCOL.VRP_3_8)
					sErr = ReadServerString();
				throw new VNCException(sErr, ERR_READ_SECRES);
			}
		} catch (IOException e) {
			throw new VNCException("Cannot read security result message.", ERR_READ_SECRES);
		}
	}

	private void SecurityType() throws VNCException {
		if (m_rfbProtocol == VNC_RFB_PROTOCOL.VRP_3_3) {
			ReadSecurity_3_3();
		} else
		if (m_rfbProtocol == VNC_RFB_PROTOCOL.VRP_3_7 || m_rfbProtocol == VNC_RFB_PROTOCOL.VRP_3_8) {
			ReadSecurity_3_7();
		}
	}

	private void ReadSecurity_3_3() throws VNCException {
		int i;
		m_rfbSecType = VNC_RFB_SECURITY_TYPE.ST_INVALID;
		try {
			// In 3.3 the server picks the type itself and sends it as one 32-bit value; 0 or below
			// means failure, followed by a reason string, and any value other than 1 or 2 is left
			// as ST_INVALID.
			i = m_in.readInt();
			if (i <= 0) {
				String sErr = ReadServerString();
				throw new VNCException(sErr, ERR_SECURITY);
			}
			if (i == 1)
				m_rfbSecType = VNC_RFB_SECURITY_TYPE.ST_NONE;
			else
			if (i ==2)
				m_rfbSecType = VNC_RFB_SECURITY_TYPE.ST_VNC;
		} catch (IOException e) {
			throw new VNCException("Cannot read security info.", ERR_READ_TCPIP);
		}

		// No supported security type was offered by the server.
		if (m_rfbSecType == VNC_RFB_SECURITY_TYPE.ST_INVALID)
			throw new VNCException("Unsupported security type", ERR_SECURITY);
	}

	private void ReadSecurity_3_7() throws VNCException	{
		int i;
		m_rfbSecType = VNC_RFB_SECURITY_TYPE.ST_INVALID;
		try {
			byte [] buf = new byte[12];
			// In 3.7 and later the server sends one count byte and then that many type bytes. The
			// byte is signed, so a count of 0, or a count from 128 to 255 (for example 0x80, read
			// as -128), takes the error-string path.
			m_in.readFully(buf, 0, 1);
			if (buf[0] <= 0) {
				String sErr = ReadServerString();
				throw new VNCException(sErr, ERR_SECURITY);
			}
			int secNum = buf[0];
			buf = new byte[secNum];
			m_in.readFully(buf, 0, secNum);
			// The first supported type in the server's order wins: a list of [16, 1] picks none,
			// and [2, 1] picks VNC authentication.
			for (i = 0; i<secNum; i++) {
				if (buf[i] == 1)
					m_rfbSecType = VNC_RFB_SECURITY_TYPE.ST_NONE;
				else if (buf[i] == 2)
					m_rfbSecType = VNC_RFB_SECURITY_TYPE.ST_VNC;
				if (m_rfbSecType != VNC_RFB_SECURITY_TYPE.ST_INVALID)
					break;
			}
		} catch (IOException e) {
			throw new VNCException("Cannot read security info.", ERR_READ_TCPIP);
		}

		// No supported security type was offered by the server.
		if (m_rfbSecType == VNC_RFB_SECURITY_TYPE.ST_INVALID)
			throw new VNCException("Unsupported security type", ERR_SECURITY);
	}

	private String ReadServerString() throws VNCException {
		String _result;
		try {
			// A 4-byte length then that many bytes, read in 4096-byte chunks so storage grows with
			// the data actually received; a length of 10000 reads 4096, 4096 and 1808 bytes. The
			// bytes are decoded with the platform default charset.
			int strLen = m_in.readInt();
			if (strLen < 0)
				throw new VNCException("Cannot read security error.", ERR_READ_TCPIP);

			byte [] chunk = new byte[4096];
			ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(strLen, chunk.length));
			int remaining = strLen;
			while (remaining > 0) {
				int n = Math.min(remaining, chunk.length);
				m_in.readFully(chunk, 0, n);
				bos.write(chunk, 0, n);
				remaining -= n;
			}
			byte [] buf = bos.toByteArray();
			_result = new String(buf, 0, buf.length);
		} catch (IOException e) {
			throw new VNCException("Cannot read security error.", ERR_READ_TCPIP);
		}

		return _result;
	}

	private void ProtocolVersion() throws VNCException {
		m_rfbProtocol = VNC_RFB_PROTOCOL.VRP_UNKNOWN;
		int _result = ERR_CANT_DETER_PROTOCOL;
		// The server's version message is 12 bytes. "RFB 003.008\n" splits on the space into "RFB"
		// and "003.008\n", then on the dot into "003" and "008\n", and trimming gives 3 and 8. A
		// version such as 3.5 leaves VRP_UNKNOWN and ends in ERR_CANT_DETER_PROTOCOL.
		byte [] buffer = new byte[12];
		try {
			m_in.readFully(buffer, 0, 12);
			String s = new String(buffer, 0, buffer.length);
			String [] regRes = s.split(" ");

			if (regRes.length >= 2) {
				if (regRes[0].equalsIgnoreCase("RFB")) {
					regRes = regRes[1].split("\\.");
					if (regRes.length >= 2) {
						regRes[1] = regRes[1].trim();

						int majorVer;
						int minorVer;
						try {
							majorVer = Integer.parseInt(regRes[0]);
							minorVer = Integer.parseInt(regRes[1]);

							if (majorVer >= 4)
							{ // Set to 3.8 version.
								majorVer = 3;
								minorVer = 8;
							}

							if (majorVer == 3 && (minorVer == 3 || minorVer == 7 || minorVer == 8)) {
								if (minorVer == 3)
									m_rfbProtocol = VNC_RFB_PROTOCOL.VRP_3_3;
								else if (minorVer == 7)
									m_rfbProtocol = VNC_RFB_PROTOCOL.VRP_3_7;
								else if(minorVer == 8)
									m_rfbProtocol = VNC_RFB_PROTOCOL.VRP_3_8;

								if (m_rfbProtocol != VNC_RFB_PROTOCOL.VRP_UNKNOWN) {
									// Both numbers are single digits here, so padding with "00"
									// rebuilds a 12-byte reply in the server's format, such as
									// "RFB 003.007\n".
									m_out.write(("RFB 00" + majorVer + ".00"  + minorVer + "\n").getBytes());
									_result = ERR_OK;
								}
							}
						} catch (NumberFormatException e) {
							throw new VNCException("Wrong VNC Protocol", ERR_WRONG_PROTOCOL);
						}
					}
				}
			}
		} catch (IOException ioException) {
			throw new VNCException(ioException.getMessage(), ERR_CANT_READ_PROTOCOL);
		}

		if (_result != ERR_OK)
			throw new VNCException("Cant determine VNC protocol.", _result);
	}

	// Function return 0 if connection beeing closed correctly.
	public int Disconnect() throws VNCException
	{
		// Each stream is set to null once closed, so a second call does nothing. If a close
		// throws, the later fields stay set, the state is not changed, and the error is reported
		// as ERR_CANT_DISCONNECT.
		try {
			if (m_in != null) {
				m_in.close();
				m_in = null;
			}

			if (m_out != null)
			{
				m_out.close();
				m_out = null;
			}

			if (m_requestSocket != null)
			{
				m_requestSocket.close();
				m_requestSocket = null;
			}

			m_State = VNC_CLIENT_STATE.VCS_DISCONNECTED;
			return ERR_OK;
		} catch (IOException ioException) {
			throw new VNCException(ioException.getMessage(), ERR_CANT_DISCONNECT);
		}
	}

	private void OpenSocket() throws VNCException {
		try {
			// Connect separately from construction so that timeouts can be set.
			m_requestSocket = new Socket();
			m_requestSocket.connect(new InetSocketAddress(m_sHost, m_port), DEF_CONNECT_TIMEOUT);
			m_requestSocket.setSoTimeout(DEF_SOCKET_TIMEOUT);

			m_out = new DataOutputStream(m_requestSocket.getOutputStream());
			m_out.flush();
			m_in = new DataInputStream(m_requestSocket.getInputStream());
		} catch (SocketException e) {
			throw new VNCException(e.getMessage(), ERR_ERR);
		} catch (UnknownHostException unknownHost) {
			throw new VNCException(unknownHost.getMessage(), ERR_UNKNOWN_HOST);
		} catch (IOException ioException) {
			throw new VNCException(ioException.getMessage(), ERR_ERR);
		}
	}
}

/*
 * Talks the memcached text protocol over one socket. add, set, delete and get each build a command
 * line, write it, and read the reply line to decide the result. All of them share one byte buffer,
 * which readLine fills from offset 0 while recording in readCount and parseIndex how far the reply
 * has been read and parsed. get uses those two values to take value bytes that arrived with the
 * header before reading more. The inner SocketWrapper owns the socket and streams and reconnects
 * on a SocketException, and getSocket must succeed first, since a null sock makes each command
 * return false or null.
 */
package com.sun.memcached.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

public class MemCachedClient {

	private static Logger log = Logger.getLogger(MemCachedClient.class.getName());
	private static final String VALUE = "VALUE";
	private static final String STATS = "STAT";
	private static final String ITEM = "ITEM";
	private static final String DELETED = "DELETED";
	private static final String NOTFOUND = "NOT_FOUND";
	private static final String STORED = "STORED";
	private static final String NOTSTORED = "NOT_STORED";
	private static final String OK = "OK";
	private static final String END = "END";
	private static final String ERROR = "ERROR";
	private static final String CLIENT_ERROR = "CLIENT_ERROR";
	private static final String SERVER_ERROR = "SERVER_ERROR";
	/**
	 * CRLF terminator written after each data block; its length of 2 is also added when computing
	 * parseIndex.
	 */
	private static final byte[] LINE_END = "\r\n".getBytes();
	/**
	 * Shared scratch buffer, 8192 bytes at first; add and set replace it with a larger one when
	 * command, data and CRLF do not fit, and nothing ever shrinks it.
	 */
	private byte[] buffer;
	/**
	 * Bytes of the current reply held in buffer, counted from index 0; each readLine resets it and
	 * get's read loop extends it.
	 */
	private int readCount;
	/**
	 * Index in buffer just past the reply's first line and its CRLF, so the bytes from here up to
	 * readCount belong to the body.
	 */
	private int parseIndex;

	private String host;
	private int port;
	private final SocketWrapper wrapper = new SocketWrapper(); // keeps the factory across connects
	private SocketWrapper sock = wrapper; // null after a failed connect

	public MemCachedClient() {
		buffer = new byte[8192];
		readCount = 0;

	}

	/**
	 * Takes effect at the next getSocket; if no factory is set, initializeConnection uses
	 * SocketFactory.getDefault().
	 */
	public void setSocketFactory(SocketFactory sf) {
		wrapper.setSocketFactory(sf);
	}

	/**
	 * Host and port are kept here. A failed connect is logged and leaves no socket, so later calls
	 * return false or null until getSocket connects.
	 */
	public void getSocket(String host, int port) {
		this.host = host;
		this.port = port;
		if (wrapper.initializeConnection(host,port)) {
			sock = wrapper;
			log.fine("Connection created to host " + host + ":" + port);
		} else {
			sock = null;
			log.info("!!!!!!!!!ERROR!!!!!!!!!!!!Error creating socket or streams");
		}
	}

	/**
	 * Closes the connection that getSocket opened.
	 */
	public void closeSocket() throws IOException {
		wrapper.closeSocket();
	}

	/**
	 * Sends add with flags 0 and expiry 0, which memcached stores only if the key is absent;
	 * returns true just for a STORED reply, and false for NOT_STORED, any other reply, bad input
	 * or an I/O error.
	 */
	public boolean add(String key, byte[] data) {
		if (key == null) {
			log.info("Null value passed for key in add");
			return false;
		}
		if (!isValidKey(key)) {
			log.info("Invalid key passed in add");
			return false;
		}
		if (data == null) {
			log.info("Attempting to store null value in add");
			return false;
		}
		if (sock == null) {
			log.info("No socket available for add");
			return false;
		}

		try {

			// For key "k" and 3 data bytes the header is "add k 0 0 3\r\n", 13 bytes, so
			// writeLength is 13 + 3 + 2 = 18.
			byte[] cmd = ("add " + key + " 0 0 " + data.length + "\r\n").getBytes();

			int writeLength = cmd.length + data.length + LINE_END.length;
			// Header, data and trailing CRLF are joined in one buffer so a single write sends the
			// whole command.
			if (buffer == null||buffer.length < writeLength) {
				buffer = new byte[writeLength];
			}
			System.arraycopy(cmd, 0, buffer, 0, cmd.length);
			System.arraycopy(data, 0, buffer, cmd.length, data.length);
			System.arraycopy(LINE_END, 0, buffer, cmd.length + data.length, LINE_END.length);
			sock.write(buffer, 0, writeLength);
			// The reply is read into the same buffer from offset 0, overwriting the command just
			// sent.
			String line = sock.readLine(buffer, 0);

			if (STORED.equals(line)) {
				log.fine("Data stored successfully for key " + key);
				return true;
			} else if (NOTSTORED.equals(line)) {
				log.fine("Data not stored in cache for key " + key + " ");
				return false;
			} else {
				log.info("Error storing key " + key + " in cache:" + line);
				return false;
			}

		} catch (IOException ioe) {
			log.log(Level.WARNING,"Exception while writing bytes on add for key " + key, ioe);
			clearByte();
			return false;
		}

	}

	public boolean set (String key, byte[] data) {
		return set(key, data, 0);
	}

	/**
	 * expiryTime is written as decimal text in the exptime field; 0, which the two-argument set
	 * passes, means in memcached that the item does not expire.
	 */
	public boolean set(String key, byte[] data,long expiryTime) {

		if (key == null) {
			log.info("Null value passed for key in add");
			return false;
		}
		if (!isValidKey(key)) {
			log.info("Invalid key passed in set");
			return false;
		}
		if (data == null) {
			log.info("Attempting to store null value in add");
			return false;
		}
		if (sock == null) {
			log.info("No socket available for add");
			return false;
		}

		try {
			StringBuilder strb = new StringBuilder();
			strb.append("set ");
			strb.append(key);
			strb.append(" 0 ");
			strb.append(expiryTime);
			strb.append(" ");
			strb.append(data.length);
			strb.append("\r\n");
			System.out.println("in set - cmd = " + strb.toString());
			byte[]	cmd = strb.toString().getBytes();

			int writeLength = cmd.length + data.length + LINE_END.length;
			if (buffer == null||buffer.length < writeLength) {
				buffer = new byte[writeLength];
			}
			System.arraycopy(cmd, 0, buffer, 0, cmd.length);
			System.arraycopy(data, 0, buffer, cmd.length, data.length);
			System.arraycopy(LINE_END, 0, buffer, cmd.length + data.length, LINE_END.length);
			sock.write(buffer, 0, writeLength);
			String line = sock.readLine(buffer, 0);

			if (STORED.equals(line)) {
				log.fine("Data stored successfully for key " + key);
				return true;
			} else if (NOTSTORED.equals(line)) {
				System.out.println("Key = " + key + " not stored");
				log.fine("Data not stored in cache for key " + key + " ");
			} else {
				log.info("Error storing key " + key + " in cache.ERROR:" + line);
			}

		} catch (IOException ioe) {
			log.log(Level.WARNING, "Exception while writing bytes on set for key" + key, ioe);
			clearByte();
		}
		// Reached on NOT_STORED, an unexpected reply or an I/O error.
		return false;
	}

	/**
	 * Returns true only for a DELETED reply; NOT_FOUND, any other reply and I/O errors give false.
	 */
	public boolean delete(String key) {
		if (key == null) {
			log.info("Null value passed for delete");
			return false;
		}
		if (!isValidKey(key)) {
			log.info("Invalid key passed for delete");
			return false;
		}
		if (sock == null) {
			log.info("Socket object is null");
			return false;
		}

		try {
			byte[] cmd = ("delete " + key + "\r\n").getBytes();

			sock.write(cmd);
			String line = sock.readLine(buffer, 0);

			if (DELETED.equals(line)) {
				log.fine("Succesfully deleted key " + key);
				return true;
			} else if (NOTFOUND.equals(line)) {
				log.fine("Key " + key + " not found in cache for deletion");
			} else {
				log.info("Error deleting key " + key + ".ERROR:" + line);
			}
		} catch (IOException ioe) {
			log.log(Level.WARNING,"Exception: Error while deleting key" + key, ioe);
			clearByte();
		}
		return false;
	}

	/**
	 * A key counts as present only when get returns a non-empty array, so a stored empty value is
	 * reported as absent.
	 */
	public boolean keyExists(String key) {
		byte[] b = get(key);
		if (get(key) == null || b.length <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the value bytes, or null for a missing key (END reply), an unexpected reply, bad
	 * input, no socket or an I/O error; an empty stored value also gives null, as only a non-empty
	 * stream is returned.
	 */
	public byte[] get(String key) {

		if (key == null) {
			log.info("Trying to get a null key");
			return null;
		}
		if (!isValidKey(key)) {
			log.info("Trying to get an invalid key");
			return null;
		}
		if (sock == null) {
			log.info("Socket object is null");
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
			byte[] cmd = ("get " + key + "\r\n").getBytes();

			sock.write(cmd);

			int dataWritten = 0;
			String line = sock.readLine(buffer, 0);
			// The first reply line is either "VALUE <key> <flags> <bytes>" or "END"; an empty line
			// gives null.
			StringTokenizer st = new StringTokenizer(line);
			if (!st.hasMoreTokens()) {
				return null;
			}
			String keyWord = st.nextToken();
			if (VALUE.equals(keyWord)) {
				st.nextToken(); //get the key, not used
				int flags = Integer.parseInt(st.nextToken());
				int length = Integer.parseInt(st.nextToken());
				// header line bytes + CRLF, data + CRLF, "END" + CRLF
				int expected = length + line.getBytes().length + 9;
				log.finest("Read so far: " + readCount + ",total bytes to be read:" + expected);
				// Bytes already read past the header are value bytes first; if more than length
				// arrived, the rest is the trailing CRLF and END and is not copied.
				int readRemaining = readCount - parseIndex;
				if (readRemaining > 0) {
					if (readRemaining > length) {
						bos.write(buffer, parseIndex, length);
						dataWritten = length;
					} else {
						bos.write(buffer, parseIndex, readRemaining);
						dataWritten = readRemaining;
					}
				}
				// With header "VALUE k 0 5" (11 bytes) and 5 data bytes, expected is 5 + 11 + 9 =
				// 25; if the first read brought 20 bytes, the loop reads again until readCount
				// reaches 25.
				while (readCount < expected) {
					// Later chunks land in buffer from index 0, and only the part still owed to
					// the value is copied, the remainder being CRLF and END.
					int count = sock.read(buffer, 0);
					readCount += count;
					if (dataWritten< length) {
						if (count < length - dataWritten) {
							bos.write(buffer, 0, count);
							dataWritten += count;
						} else {
							bos.write(buffer, 0, length- dataWritten);
							dataWritten += (length - dataWritten);
						}
					}
				}
			} else if (END.equals(keyWord)) {
				log.fine("Finished reading data from memcache server");
			} else {
				log.info("Error reading key " + key + " ERROR:" + line);
			}
			if (bos.size() > 0) {
				return bos.toByteArray();
			}
			System.out.println("Getting key = " + key + " ==> value = null" );
			return null;

		} catch (IOException ioe) {
			log.log(Level.WARNING, "Error reading data for key " + key, ioe);
			clearByte();
			return null;
		}
	}


	/**
	 * Rejects keys holding any whitespace or ISO control character, since those would split or end
	 * the command line; an empty key passes the loop.
	 */
	private static boolean isValidKey(String key) {
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (Character.isWhitespace(c) || Character.isISOControl(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Zeroes every byte of the shared buffer in place without changing its length; each command
	 * calls it after an I/O error.
	 */
	public void clearByte(){
		for(int i=0; i<buffer.length; i++){
			buffer[i] = 0;
		}

	}

	/**
	 * Holds the socket and its streams plus the host and port of the last successful connect,
	 * which read and write use to reconnect.
	 */
	private class SocketWrapper {

		/**
		 * Both values are in milliseconds: up to 60 seconds to connect, and 60 seconds for each
		 * blocking read before it fails with an exception.
		 */
		private static final int CONN_TIMEOUT = 60000;
		private static final int READ_TIMEOUT = 60000;
		private Socket socket;
		private SocketFactory socketFactory = null;
		private OutputStream out;
		private InputStream in;

		private String host;
		private int port;

		public SocketWrapper() {
			socket = null;
			out = null;
			in = null;
		}
		public void setSocketFactory(SocketFactory sf) {
			socketFactory = sf;
		}

		/**
		 * Closes any earlier socket, then opens a new one through the factory; host and port are
		 * stored only when connect and both streams succeed, so after a failure the previous
		 * values remain for reconnects.
		 */
		public boolean initializeConnection(String host, int port) {
			try {
				if (socketFactory == null) {
					socketFactory = SocketFactory.getDefault();
				}
				closeSocket(); // the connection being replaced
				socket = socketFactory.createSocket();
				socket.connect(new InetSocketAddress(host,port),CONN_TIMEOUT);
				socket.setSoTimeout(READ_TIMEOUT);
				in = socket.getInputStream();
				out = socket.getOutputStream();

				this.host = host;
				this.port = port;

				return true;
			} catch (UnknownHostException une) {
				log.log(Level.WARNING, "Error Connecting to host", une);
			} catch (IOException ioe) {
				log.log(Level.WARNING, "Error opening Streams", ioe);
			}
			return false;
		}

		public void closeSocket() throws IOException {
			// A null or unconnected socket is left alone, so calling this before any connect does
			// nothing.
			if (socket != null && socket.isConnected()) {
				socket.close();
			}
		}

		/**
		 * Scans the first length bytes for the first CR directly followed by LF and returns the
		 * text before it, decoded with the default charset; null means no complete line yet,
		 * including when fewer than 2 bytes are present, and "END\r\n" gives "END".
		 */
		String parseLine(byte[] b, int length) {
			int i = 0;
			boolean reachedNewline = false;
			if (length >= 2) {
				for (i = 0;i < length -1;i++) {
					if (b[i] == '\r' && b[i + 1] == '\n') {
						reachedNewline = true;
						break;
					} 
				}
			} else {
				return null;
			}

			if (reachedNewline) {
				return new String(b,0,i);
			} else {
				return null;
			}
		}

		/**
		 * Besides returning the line, this sets the outer readCount (bytes read for this reply) and
		 * parseIndex (first byte after the CRLF), which get relies on. Each read appends after the
		 * bytes already received, so a line split across reads is put back together. For
		 * "STORED\r\n" read from offset 0, parseIndex becomes 8.
		 */
		String readLine(byte[] b, int startIdx) throws IOException {
			String line = null;
			readCount = 0;
			while (line == null) {
				readCount += sock.read(b, startIdx + readCount);
				line = sock.parseLine(b, startIdx + readCount);
				if (line == null) {
					log.fine("Did not read enough bytes. Trying to read till end of line.");
				}
			}
			// parseIndex uses the line's encoded byte length plus 2 for CRLF, which matches the
			// buffer position because the line was decoded with the same default charset.
			parseIndex = startIdx + (line != null ? (line.getBytes().length + LINE_END.length) : 0);
			return line;
		}

		/**
		 * On a SocketException the connection is rebuilt once with the stored host and port and
		 * the exception propagates, as no command is waiting on the new connection; the next call
		 * uses it. End of stream (the server closed the connection) is thrown as an IOException,
		 * so the call fails at once and the next write rebuilds the connection.
		 */
		int read(byte[] b, int offset) throws IOException {
			int count;
			try {
				// Fills at most the space between offset and the end of b, so a reply longer than
				// the buffer has to arrive over several calls.
				count = in.read(b, offset, b.length - offset);
			} catch (SocketException se) {
				//rebuild for the next call
				initializeConnection(host,port);
				throw se;
			}
			if (count < 0) {
				throw new IOException("Connection closed by the server");
			}
			return count;
		}

		void flush() throws IOException{
			out.flush();
		}

		/**
		 * On a SocketException the connection is rebuilt once and the write is repeated; the flush
		 * makes each command go out at once.
		 */
		void write(byte[] buffer, int offset, int length) throws IOException {
			try {
				out.write(buffer, offset, length);
				out.flush();
			} catch (SocketException se) {
				initializeConnection(host,port);
				out.write(buffer, offset, length);
				out.flush();
			}

		}

		/**
		 * Same reconnect-and-retry rule as the ranged write, applied to the whole array.
		 */
		void write(byte[] buffer) throws IOException {
			try {
				out.write(buffer);
				out.flush();
			} catch (SocketException se) {
				initializeConnection(host,port);
				out.write(buffer);
				out.flush();
			}

		}

	}

}

package com.sun.memcached.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

/**
 * Client for the memcached text protocol over a single socket. The shared buffer and readCount
 * make one instance usable by one thread at a time only.
 */
public class MemCachedClient {
    private static Logger log = Logger.getLogger(MemCachedClient.class.getName());
    /* some constants */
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
    private static final byte[] LINE_END = "\r\n".getBytes();

    /*
     * Controls messaging to/from hosts.
     */
    private final SocketWrapper wrapper = new SocketWrapper(); // keeps the factory across connects
    private SocketWrapper sock = wrapper; // client socket object, null after a failed connect
    private byte[] buffer = new byte[8192];
    private int readCount = 0;

    public void setSocketFactory(SocketFactory sf) {
        wrapper.setSocketFactory(sf);
    }

    public void getSocket(String hostname, int port) {
        if (wrapper.initializeConnection(hostname, port)) {
            sock = wrapper;
            log.fine("Connection created" + " to host " + hostname + ":" + port);
        } else {
            // After a failed connect every operation returns false or -1 because of the null
            // checks, until getSocket connects.
            sock = null;
            log.info("!!!!!!!!!ERROR!!!!!!!!!!!!" + "Error creating socket or streams");
        }
    }

    /**
     * Closes the connection that getSocket opened.
     */
    public void closeSocket() throws IOException {
        wrapper.closeSocket();
    }

    public boolean add(String key, byte[] value) {

        if (key == null) {
            log.info("Null value passed for key in add");
            return false;
        }
        if (value == null) {
            log.info("Attempting to store null value in add");
            return false;
        }
        if (sock == null) {
            log.info("No socket available for add");
            return false;
        }
        try {
            // Flags and expiry are both 0. The data block must be exactly value.length bytes
            // followed by CRLF, or the server rejects the command.
            byte data[] = ("add " + key + " 0 0 " + value.length + "\r\n").getBytes();
            int bufferLength = data.length + value.length + LINE_END.length;
            // The shared buffer only ever grows, and it is reused to read the reply. A large value
            // keeps the larger array for the rest of the client's life.
            if (buffer == null || buffer.length < bufferLength) {
                buffer = new byte[bufferLength];
            }
            System.arraycopy(data, 0, buffer, 0, data.length);
            System.arraycopy(value, 0, buffer, data.length, value.length);
            System.arraycopy(LINE_END, 0, buffer, data.length + value.length, LINE_END.length);
            sock.write(buffer, 0, bufferLength);

            /* read the result */
            String line = sock.readLine(buffer, 0);
            if (STORED.equals(line)) {
                log.fine("Data stored successfully for key " + key);
                return true;
            } else if (NOTSTORED.equals(line)) {
                log.fine("Data not stored in cache for key " + key + " ");
            } else {
                log.info("Error storing key " + key + " in cache:" + line);
            }
        } catch (IOException ioe) {
            log.log(Level.WARNING,"Exception while writing bytes on add for key " + key, ioe);
            // This only zeroes the buffer. The connection is left as it is, so unread reply bytes
            // may still be waiting on the stream.
            clearByte();
        }
        return false;
    }

    public boolean set(String key, byte[] value) {

        if (key == null) {
            log.info("Null value passed for key in add");
            return false;
        }
        if (value == null) {
            log.info("Attempting to store null value in add");
            return false;
        }
        if (sock == null) {
            log.info("No socket available for add");
            return false;
        }
        try {

            byte data[] = ("set " + key + " 0 0 " + value.length + "\r\n").getBytes();
            int bufferLength = data.length + value.length + LINE_END.length;
            if (buffer == null || buffer.length < bufferLength) {
                buffer = new byte[bufferLength];
            }
            System.arraycopy(data, 0, buffer, 0, data.length);
            System.arraycopy(value, 0, buffer, data.length, value.length);
            System.arraycopy(LINE_END, 0, buffer, data.length + value.length, LINE_END.length);
            sock.write(buffer, 0, bufferLength);

            /* read the result */
            String line = sock.readLine(buffer, 0);
            if (STORED.equals(line)) {
                log.fine("Data stored successfully for key " + key);
                return true;
            } else if (NOTSTORED.equals(line)) {
                log.fine("Data not stored in cache for key " + key + " ");
            } else {
                log.info("Error storing key " + key + " in cache." + "ERROR:" + line);
            }
        } catch (IOException ioe) {
            log.log(Level.WARNING,"Exception while writing bytes on set for key" + key,ioe);
            clearByte();
        }
        return false;
    }

    public boolean delete(String key) {
        if (key == null) {
            log.info("Null value passed for delete");
            return false;
        }
        if (sock == null) {
            log.info("Socket object is null");
            return false;
        }
        try {
            byte data[] = ("delete " + key + "\r\n").getBytes();
            sock.write(data);
            /* read the result */
            String line = sock.readLine(buffer, 0);
            if (DELETED.equals(line)) {
                log.fine("Succesfully deleted key " + key);
                return true;
            } else if (NOTFOUND.equals(line)) {
                log.fine("Key " + key + " not found in cache for deletion");
            } else {
                log.info("Error deleting key " + key + ".ERROR:" + line);
            }
        } catch (java.io.IOException ioe) {
            log.log(Level.WARNING,"Exception: Error while deleting key" + key,ioe);
            clearByte();
        }
        return false;
    }

    public boolean keyExists(String key) {
        // A stored zero-length value returns 0, so it counts as absent. Errors return -1, which
        // also counts as absent.
        if (get(key) > 0) {
            return true;
        }
        return false;
    }

    /* Returns the size of the data obtained from memcache server*/
    public int get(String key) {
        if (key == null) {
            log.info("Trying to get a null key");
            return -1;
        }
        if (sock == null) {
            log.info("Socket object is null");
            return -1;
        }

        try {
            byte data[] = ("get " + key + "\r\n").getBytes();
            sock.write(data);
            int totalBytes = 0;

            /* read the result */
            String line = sock.readLine(buffer, 0);
            // When the key is missing the server answers "END", which returns 0. Any other first
            // token is an error.
            StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens()) {
                return -1;

            }
            String value = st.nextToken();
            if (VALUE.equals(value)) {
                // Tokens are read in protocol order: key, flags, byte count. A missing token
                // throws NoSuchElementException, which is not caught here.
                String serverKey = st.nextToken();
                int flags = Integer.parseInt(st.nextToken());
                int serverReadbytes = Integer.parseInt(st.nextToken());
                // header line bytes plus "\r\n", trailing "\r\n" and "END\r\n"
                int everythingElse = line.getBytes().length + 5 + 4;
                totalBytes = everythingElse + serverReadbytes;
                log.finest("Read so far: " + readCount + ",total bytes to be read:" + totalBytes);
                // This loop relies on readCount being reset by readLine and then counting every
                // byte received, including bytes past the header line.
                while (readCount < totalBytes) {
                    readCount += sock.read(buffer, 0);
                }
                return serverReadbytes;
            } else if (END.equals(value)) {
                /* stop looking, this is the end */
                log.fine("Finished reading data from memcache server");
                return 0;
            } else {
                log.info("Error reading key " + key + " " + "ERROR:" + line);
                /* stop looking, we can't deal with this */
                return -1;
            }
        } catch (java.io.IOException ioe) {
            log.log(Level.WARNING, "Error reading data for key " + key,ioe);
            clearByte();
            return -1;
        }

    }


    /**
     * Clears byte array buffer
     */
    public void clearByte() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    /*
     * Class that exposes reading and writing to the socket
     * This is used to abstract out SSL and non SSL sockets
     *
     */
    private class SocketWrapper {

        /*
         * Wait for this much time before timing out connect attempt.
         */
        private static final int CONN_TIMEOUT = 60 * 1000;
        /*
         * Wait for this much time before timing out on read
         */
        private static final int READ_TIMEOUT = 60 * 1000;

        /**
         * Every stream operation assumes initializeConnection has succeeded. Before that, in and
         * out are null.
         */
        private Socket socket;
        private SocketFactory socketFactory = null;
        private OutputStream out;
        private InputStream in;

        public SocketWrapper() {
            socket = null;
            out = null;
            in = null;
        }

        public void setSocketFactory(SocketFactory sf) {
            socketFactory = sf;
        }

        /**
         * Opens a socket connection to the host machine and sets input and output streams.
         * @return boolean true if successful, false otherwise
         */
        public boolean initializeConnection(String hostname, int port) {
            try {
                if(socketFactory == null) {
                    // If no factory was set, a plain socket is used.
                    socketFactory = SocketFactory.getDefault();
                }
                closeSocket(); // a connection from an earlier getSocket
                socket = socketFactory.createSocket();
                SocketAddress sad = new InetSocketAddress(hostname, port);
                /*
                * Connect with a timeout so that a host that is down does not
                * block the connect indefinitely. The read timeout is set separately.
                */
                socket.connect(sad, CONN_TIMEOUT);
                // When no data arrives within 60 seconds, reads throw SocketTimeoutException. This
                // is an IOException, so callers catch it and return false or -1.
                socket.setSoTimeout(READ_TIMEOUT);

                in = socket.getInputStream();
                out = socket.getOutputStream();
                return true;
            } catch (UnknownHostException uhe) {
                log.log(Level.WARNING, "Error Connecting to host", uhe);
                return false;
            } catch (java.io.IOException ioe) {
                log.log(Level.WARNING, "Error opening Streams", ioe);
                return false;
            }
        }

        /**
         * closes the socket
         */
        public void closeSocket() throws IOException {
            // An unconnected socket is left open.
            if ((socket != null) && socket.isConnected()) {
                socket.close();
            }
        }

        /**
         * Parse the byte array for lines, find the carriage return characters \r\n
         * and return string
         * @param buffer byte array buffer
         * @param newData number of valid bytes in the buffer
         * @return  the line before \r\n, or null if none was found
         */
        String parseLine(byte[] buffer, int newData) {
            // search from beginning of unprocessed data for a newline
            int index = 0;
            boolean eol = false;
            if (newData >= 2) {
                for (; index < newData - 1; ++index) {
                    // 13 and 10 are CR and LF. The scan always starts at index 0, so only the
                    // first line of the reply is returned. Bytes after it stay in the buffer but
                    // are not parsed.
                    if (buffer[index] == 13 && buffer[index + 1] == 10) {
                        eol = true;
                        break;
                    }
                }

                if (eol) {
                    // The line is decoded with the platform default charset.
                    String line = new String(buffer, 0, index);
                    return line;
                } else {
                    return null;
                }
            }
            return null;
        }

        /**
         * Read a line from socket
         * @param buffer byte array buffer
         * @param start start of byte array
         * @return  String
         */
        String readLine(byte[] buffer, int start) throws java.io.IOException {
            String line = null;
            int newDataSize = 0;
            // get() depends on this reset. readCount counts every byte taken from the stream for
            // the current reply, not only the bytes of the line.
            readCount = 0;

            while (line == null) {
                // This goes through the outer client's sock field, not this wrapper. Each read
                // appends after the bytes already received, so a line split across packets is put
                // back together.
                newDataSize = sock.read(buffer, start);  // block until one or more bytes arrive
                readCount += newDataSize;
                start += newDataSize;
                line = sock.parseLine(buffer, start);
                if (line == null) {
                    log.fine("Did not read enough bytes. Trying to read till end of line.");

                }
            }

            return line;
        }

        int read(byte[] buffer, int offset) throws IOException {
            // This fills from offset up to the end of the array. End of stream (the server closed
            // the connection) is thrown as an IOException, so the call fails at once.
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                throw new IOException("Connection closed by the server");
            }
            return count;
        }

        void flush() throws IOException {
            out.flush();
        }

        void write(byte[] buffer, int offset, int length) throws IOException {
            // Each command is flushed at once, because the reply is read straight after.
            out.write(buffer, offset, length);
            out.flush();
        }

        void write(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }
    }
}

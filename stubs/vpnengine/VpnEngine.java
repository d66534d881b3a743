/*
 * Stand-in for the VPN engine: the native library that speaks the VPN protocol to the server and carries the
 * packets, which no registry serves. Compiled with the app. It logs in to the gateway of the stand-in provider
 * (stubs/provider) with a line protocol over TCP, then exchanges keep-alives, counting the bytes each way.
 */
package vpnengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnEngine {

    // the gateway's port on the server
    public static final int PORT = 18443;

    public volatile long txBytes;
    public volatile long rxBytes;
    private Socket mSocket;
    private BufferedReader mIn;
    private OutputStream mOut;

    /** Logs in; returns the tunnel address that the gateway assigns, or throws with the gateway's reason. */
    public String connect(String host, String user, String pass) throws IOException {
        mSocket = new Socket(host, PORT);
        mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
        mOut = mSocket.getOutputStream();
        String reply = exchange("AUTH " + user + " " + pass);
        if (!reply.startsWith("OK ")) {
            throw new IOException(reply.startsWith("FAIL ") ? reply.substring(5) : "The gateway refused the connection");
        }
        return reply.substring(3);
    }

    public void keepAlive() throws IOException {
        exchange("PING");
    }

    private String exchange(String line) throws IOException {
        byte[] out = (line + "\n").getBytes(StandardCharsets.UTF_8);
        mOut.write(out);
        mOut.flush();
        txBytes += out.length;
        String reply = mIn.readLine();
        if (reply == null) throw new IOException("The gateway closed the connection");
        rxBytes += reply.getBytes(StandardCharsets.UTF_8).length + 1;
        return reply;
    }

    public void disconnect() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException ignored) {
        }
    }
}

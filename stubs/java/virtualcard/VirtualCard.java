// Stand-in for a smart card (a host, not rebuilt): connects to the reader of vsmartcard's vpcd
// driver in pcscd and answers its requests. A frame is a 2-byte big-endian length, then the data;
// a 1-byte frame is a control byte (0 power off, 1 power on, 2 reset, 4 ATR request). Any other
// command gets the status word "instruction not supported".
package virtualcard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class VirtualCard {

    private static final byte[] NOT_SUPPORTED = {0x6D, 0x00};

    private final byte[] atr;

    public VirtualCard(byte[] atr) {
        this.atr = atr;
    }

    /**
     * Answers the reader until the connection ends.
     */
    public void serve(String host, int port) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                // vsmartcard's own virtual card passes each APDU to the card it emulates; here
                // every APDU gets 6D00, so no command sent to the card can succeed.
                byte[] answer = request.length == 1 ? (request[0] == 4 ? atr : null) : NOT_SUPPORTED;
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        }
    }

    /**
     * Arguments: host (default localhost), port (default 35963), ATR in hex (default 3B021450).
     */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        String hex = args.length > 2 ? args[2] : "3B021450";
        byte[] atr = new byte[hex.length() / 2];
        for (int i = 0; i < atr.length; i++) {
            atr[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        System.out.println("Virtual card connecting to " + host + ":" + port);
        new VirtualCard(atr).serve(host, port);
    }
}

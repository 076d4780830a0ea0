/*
 * Lists the PC/SC readers through the JVM's default smartcardio factory and reads the ATR of each
 * present card as hex. It publishes the result as an unmodifiable map, together with a flag for
 * whether the service was found. Callers read this state through getReaders and
 * isServiceAvailable, and a null map means no load has ended yet. After each load every registered
 * listener runs on whatever thread called load. Each later call to load replaces the published
 * state.
 */
package zalmeno.crypto.gui.enroll.data;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Reads the PC/SC readers and the ATR of the card in each, and lets the listeners know when a
 * load has ended.
 */
public class CardsInfoLoader {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(CardsInfoLoader.class.getName());
    /**
     * Copy-on-write, so listeners added from another thread while a load is notifying don't break
     * the iteration.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    // reader name -> ATR in hex, null for a reader without card; null until a load has ended
    private static volatile Map<String, String> readers;
    private static volatile boolean serviceAvailable;

    public static void load() {
        Map<String, String> found = new LinkedHashMap<>();
        TerminalFactory factory = TerminalFactory.getDefault();
        // Without the PC/SC library or its service the JVM gives the factory of type "None".
        boolean available = !"None".equals(factory.getType());
        if (!available) {
            logger.error("PC/SC service not available");
        }
        try {
            for (CardTerminal terminal : factory.terminals().list()) {
                found.put(terminal.getName(), readAtr(terminal));
            }
        } catch (CardException ex) {
            logger.error("Cannot list the readers: " + ex.getMessage(), ex);
        }
        logger.info("Cards info read: " + (found.isEmpty() ? "no reader" : found));
        // The flag is written before the volatile map. A caller that reads getReaders first and
        // sees the new map therefore also sees the matching flag, which is the order
        // CardManagementPanel uses.
        serviceAvailable = available;
        readers = Collections.unmodifiableMap(found);
        listeners.forEach(Runnable::run);
    }

    private static String readAtr(CardTerminal terminal) {
        try {
            if (!terminal.isCardPresent()) {
                return null;
            }
            Card card = terminal.connect("*");
            try {
                StringBuilder atr = new StringBuilder();
                for (byte b : card.getATR().getBytes()) {
                    // %02X on a byte gives two unsigned hex digits. For example, the bytes 0x3B
                    // and (byte) 0xFD become "3BFD".
                    atr.append(String.format("%02X", b));
                }
                return atr.toString();
            } finally {
                // In a finally block, so the card is released even if reading the ATR fails.
                // Passing false leaves the card without a reset.
                card.disconnect(false);
            }
        } catch (CardException ex) {
            // A card that can't be read is reported the same way as an empty reader, with null.
            logger.error("Cannot read the card in " + terminal.getName() + ": " + ex.getMessage(), ex);
            return null;
        }
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static Map<String, String> getReaders() {
        return readers;
    }

    public static boolean isServiceAvailable() {
        return serviceAvailable;
    }
}

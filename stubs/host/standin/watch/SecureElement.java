/*
 * Stand-in for the watch's secure element (shared/DESIGN.md), part of the watch stand-in: it
 * answers the APDUs that arrive on categories 1010-1025 ({"apdu":hex}) from its own state. The
 * issuer security domain A000000151000000 holds the CPLC and the applet registry (GET STATUS,
 * INSTALL, DELETE, STORE DATA, SET STATUS for the default card); each transit applet holds its
 * card file (SFI 15: card number, validity), its e-purse balance (GET BALANCE, INITIALIZE /
 * CREDIT FOR LOAD from the issuer, INITIALIZE FOR PURCHASE / DEBIT FOR PURCHASE from a transit
 * gate's reader) and the log of those loads and purchases (READ RECORD, SFI 0x18, newest first).
 * A one-byte command 01 / 00 (category 1020), the wired mode on / off, answers 9000.
 */
package standin.watch;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class SecureElement {
    static final String ISD = "A000000151000000";
    static final int SELECTABLE = 0x07, PERSONALIZED = 0x0F, DEFAULT_SELECTED = 0x04;
    /** The most an e-purse holds, in cents. */
    static final long BALANCE_LIMIT = 100000;
    /** Transaction types in the log: an e-purse load and a purchase. */
    static final String LOAD = "02", PURCHASE = "06";
    static final int LOG_SIZE = 10;

    static final class Applet {
        int lifeCycle = SELECTABLE;
        boolean isDefault;
        String cardFile = "";
        long balance;
        long pendingLoad, pendingPurchase;
        String pendingTerminal;
        int atc;
        /** Records of 23 bytes: ATC, overdraft, amount, type, terminal, date, time; newest first. */
        final LinkedList<String> log = new LinkedList<>();

        void log(String type, long amount, String dateTime) {
            log.addFirst(String.format("%04X000000%08X", ++atc, amount) + type + pendingTerminal + dateTime);
            if (log.size() > LOG_SIZE) {
                log.removeLast();
            }
        }
    }

    private final String cplc;
    private final Map<String, Applet> applets = new LinkedHashMap<>();
    private final String[] selected = {ISD, null, null, null};
    private String persoTarget;

    /** The watch's SE: its chip serial (in the CPLC) comes from the watch's address. */
    SecureElement(WatchStandIn watch) {
        cplc = "479050405151" + "2198" + "0101" + "7143" + String.format("%08X", watch.address.hashCode())
                + "0A0B" + "4812" + "7143" + "4812" + "7143" + "0000" + "00000000" + "0000" + "7143" + "000000000000";
        WatchStandIn.Command apdu = new WatchStandIn.Command() {
            @Override
            public JSONObject answer(JSONObject content) throws JSONException {
                return new JSONObject().put("apdu", SecureElement.this.answer(content.getString("apdu")));
            }
        };
        for (int category = 1010; category <= 1025; category++) {
            watch.on(category, apdu);
        }
    }

    /** The answer, in hex with its status word, to one command in hex. */
    public synchronized String answer(String hex) {
        hex = hex.toUpperCase();
        if (hex.length() == 2) {
            return "9000";
        }
        if (hex.length() < 8) {
            return "6700";
        }
        int cla = Integer.parseInt(hex.substring(0, 2), 16);
        String ins = hex.substring(2, 4), p1 = hex.substring(4, 6), p2 = hex.substring(6, 8);
        String data = "";
        if (hex.length() > 10) {
            int lc = Integer.parseInt(hex.substring(8, 10), 16) * 2;
            if (hex.length() < 10 + lc) {
                return "6700";
            }
            data = hex.substring(10, 10 + lc);
        }
        int channel = cla & 0x03;
        if (ins.equals("70")) {
            return manageChannel(p1, Integer.parseInt(p2, 16));
        }
        if (selected[channel] == null && channel != 0) {
            return "6881";
        }
        if (ins.equals("A4") && p1.equals("04")) {
            if (!data.equals(ISD) && !applets.containsKey(data)) {
                return "6A82";
            }
            selected[channel] = data;
            return "6F" + String.format("%02X", data.length() / 2 + 2) + "84" + String.format("%02X", data.length() / 2)
                    + data + "9000";
        }
        String aid = selected[channel];
        if (aid == null) {
            return "6985";
        }
        return aid.equals(ISD) ? domain(ins + p1, data) : applet(applets.get(aid), ins + p1 + p2, data);
    }

    private String manageChannel(String p1, int p2) {
        if (p1.equals("00")) {
            for (int ch = 1; ch < selected.length; ch++) {
                if (selected[ch] == null) {
                    selected[ch] = ISD;
                    return String.format("%02X", ch) + "9000";
                }
            }
            return "6A81";
        }
        if (p2 > 0 && p2 < selected.length) {
            selected[p2] = null;
            return "9000";
        }
        return "6A86";
    }

    /**
     * Card management here needs no secure channel. A GlobalPlatform issuer security domain
     * answers GET STATUS, INSTALL, DELETE and STORE DATA only after INITIALIZE UPDATE and EXTERNAL
     * AUTHENTICATE have opened an authenticated session. This stub takes them as soon as the
     * domain is selected.
     */
    private String domain(String insP1, String data) {
        switch (insP1) {
            case "CA9F":
                return "9F7F2A" + cplc + "9000";
            case "F240": {
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, Applet> e : applets.entrySet()) {
                    list.append(String.format("%02X", e.getKey().length() / 2)).append(e.getKey())
                            .append(String.format("%02X%02X", e.getValue().lifeCycle,
                                    e.getValue().isDefault ? DEFAULT_SELECTED : 0));
                }
                return list + "9000";
            }
            case "E60C": {
                String aid = installAid(data);
                if (aid == null || applets.containsKey(aid)) {
                    return "6985";
                }
                applets.put(aid, new Applet());
                return "009000";
            }
            case "E620": {
                String aid = installAid(data);
                if (aid == null || !applets.containsKey(aid)) {
                    return "6A88";
                }
                persoTarget = aid;
                return "009000";
            }
            case "E280": {
                Applet target = persoTarget == null ? null : applets.get(persoTarget);
                if (target == null || data.length() != 24) {
                    return "6985";
                }
                target.cardFile = data;
                target.lifeCycle = PERSONALIZED;
                persoTarget = null;
                return "9000";
            }
            case "E400": {
                String aid = data.startsWith("4F") ? lengthValue(data, 2) : null;
                if (aid == null || applets.remove(aid) == null) {
                    return "6A88";
                }
                return "009000";
            }
            case "F001": {
                Applet applet = applets.get(data);
                if (applet == null || applet.lifeCycle != PERSONALIZED) {
                    return "6985";
                }
                for (Applet a : applets.values()) {
                    a.isDefault = a == applet;
                }
                return "9000";
            }
            default:
                return "6D00";
        }
    }

    /** The application AID of INSTALL data: after the load file's and the module's AIDs. */
    private static String installAid(String data) {
        String loadFile = lengthValue(data, 0);
        String module = loadFile == null ? null : lengthValue(data, 2 + loadFile.length());
        return module == null ? null : lengthValue(data, 4 + loadFile.length() + module.length());
    }

    /** The value of the length-value pair at hex offset at, or null past the end. */
    private static String lengthValue(String data, int at) {
        if (data.length() < at + 2) {
            return null;
        }
        int len = Integer.parseInt(data.substring(at, at + 2), 16) * 2;
        return data.length() < at + 2 + len ? null : data.substring(at + 2, at + 2 + len);
    }

    private String applet(Applet applet, String header, String data) {
        if (header.startsWith("B2") && header.endsWith("C4")) {
            int record = Integer.parseInt(header.substring(2, 4), 16);
            return record >= 1 && record <= applet.log.size() ? applet.log.get(record - 1) + "9000" : "6A83";
        }
        switch (header) {
            case "B09500":
                return applet.lifeCycle == PERSONALIZED ? applet.cardFile + "9000" : "6A82";
            case "5C0002":
                return String.format("%08X", applet.balance) + "9000";
            case "500002": {
                long amount = data.length() >= 10 ? Long.parseLong(data.substring(2, 10), 16) : 0;
                if (applet.lifeCycle != PERSONALIZED || amount <= 0) {
                    return "6985";
                }
                if (applet.balance + amount > BALANCE_LIMIT) {
                    return "9403";
                }
                applet.pendingLoad = amount;
                applet.pendingTerminal = data.substring(10, 22);
                // A PBOC e-purse answers INITIALIZE FOR LOAD with its online transaction counter,
                // a random number and a MAC1 computed with its load key. This stub answers a fixed
                // counter 0001 and zeros for the random number and the MAC1.
                return String.format("%08X", applet.balance) + "0001" + "01" + "01" + "00000000" + "00000000" + "9000";
            }
            case "520000":
                if (applet.pendingLoad == 0) {
                    return "6985";
                }
                applet.balance += applet.pendingLoad;
                applet.log(LOAD, applet.pendingLoad, data.substring(0, 14));
                applet.pendingLoad = 0;
                // A real card checks the MAC2 in the CREDIT FOR LOAD data before it credits and
                // then returns its TAC. This stub checks no MAC and returns zeros in place of the
                // TAC.
                return "00000000" + "9000";
            case "500102": {
                long amount = data.length() >= 22 ? Long.parseLong(data.substring(2, 10), 16) : 0;
                if (applet.lifeCycle != PERSONALIZED || amount <= 0) {
                    return "6985";
                }
                if (amount > applet.balance) {
                    return "9401";
                }
                applet.pendingPurchase = amount;
                applet.pendingTerminal = data.substring(10, 22);
                // The pseudo-random number a real card draws for each purchase is fixed at zeros
                // here.
                return String.format("%08X%04X", applet.balance, applet.atc) + "000000" + "01" + "00" + "00000000" + "9000";
            }
            case "540100":
                if (applet.pendingPurchase == 0 || data.length() < 22) {
                    return "6985";
                }
                applet.balance -= applet.pendingPurchase;
                applet.log(PURCHASE, applet.pendingPurchase, data.substring(8, 22));
                applet.pendingPurchase = 0;
                // DEBIT FOR PURCHASE here checks no MAC1 from the terminal. The TAC and MAC2 that
                // a real card would compute come back as zeros.
                return "00000000" + "00000000" + "9000";
            default:
                return "6D00";
        }
    }
}

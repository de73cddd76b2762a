package com.elterix.business.inner;

import android.content.Context;

import com.elterix.apdu.bean.Content;
import com.elterix.apdu.mcu_oma.constant.McuCodeMessage;
import com.elterix.business.common.SnowballService;
import com.elterix.common.bean.Command;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.exception.SnowballException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallet's reads and writes on the watch's secure element, as GlobalPlatform-style commands
 * through SnowballService's IApdu. The issuer security domain (ISD) holds the CPLC and the applet
 * registry; each transit applet holds its card file (SFI 15: card number BCD, 8 bytes, then the
 * validity date, 4 bytes) and its e-purse balance in cents.
 */
public class BusinessSe {
    public static final String ISD_AID = "A000000151000000";
    private static final String GET_CPLC = "80CA9F7F00";
    private static final String GET_STATUS_APPS = "80F24000024F0000";
    private static final String READ_CARD_FILE = "00B0950000";
    private static final String GET_BALANCE = "805C000204";
    /** SET STATUS on the ISD giving the applet in the data the default (activated) state. */
    private static final String SET_DEFAULT = "80F00101";
    /** GET STATUS: life cycle of a personalised applet, and the default-selected privilege. */
    static final int LIFE_CYCLE_PERSONALIZED = 0x0F;
    static final int PRIVILEGE_DEFAULT = 0x04;

    private final Context context;

    public BusinessSe(Context context) {
        this.context = context;
    }

    /** Runs a script; a failed command, or no watch, throws with the code McuApdu gave. */
    public Content run(Content script) throws SnowballException {
        TaskResult<Content> result = SnowballService.getInstance(context).getApdu().executeApdu(context, script);
        if (result == null) {
            throw new SnowballException(McuCodeMessage.FAIL_BT_CONNECTION_MSG,
                    Integer.parseInt(McuCodeMessage.FAIL_BT_CONNECTION));
        }
        if (!"0".equals(result.getResult_code())) {
            throw new SnowballException(result.getResult_msg(), Integer.parseInt(result.getResult_code()));
        }
        return result.getData();
    }

    /** Runs commands on aid and gives each response without its status word. */
    public List<String> run(String aid, String... commands) throws SnowballException {
        Content script = new Content();
        script.setInstance_id(aid);
        List<Command> list = new ArrayList<Command>();
        for (String c : commands) {
            Command command = new Command();
            command.setCommand(c);
            list.add(command);
        }
        script.setCommands(list);
        List<String> responses = new ArrayList<String>();
        for (Command done : run(script).getCommands()) {
            String r = done.getResult();
            responses.add(r.substring(0, r.length() - 4));
        }
        return responses;
    }

    public String readCplc() throws SnowballException {
        String tlv = run(ISD_AID, GET_CPLC).get(0);
        return tlv.substring(6); // after tag 9F7F and its length
    }

    public void setDefault(String aid) throws SnowballException {
        run(ISD_AID, SET_DEFAULT + String.format("%02X", aid.length() / 2) + aid);
    }

    /**
     * The applets on the SE: instance_id, install_status ("2" personalised, "1" installed) and
     * activation_status ("1" for the default card).
     */
    public JSONArray listCards() throws SnowballException, JSONException {
        String registry = run(ISD_AID, GET_STATUS_APPS).get(0);
        JSONArray cards = new JSONArray();
        for (int i = 0; i < registry.length(); ) {
            int len = Integer.parseInt(registry.substring(i, i + 2), 16) * 2;
            String aid = registry.substring(i + 2, i + 2 + len);
            int lifeCycle = Integer.parseInt(registry.substring(i + 2 + len, i + 4 + len), 16);
            int privileges = Integer.parseInt(registry.substring(i + 4 + len, i + 6 + len), 16);
            i += 6 + len;
            JSONObject card = new JSONObject();
            card.put("instance_id", aid);
            card.put("install_status", lifeCycle == LIFE_CYCLE_PERSONALIZED ? "2" : "1");
            card.put("activation_status", (privileges & PRIVILEGE_DEFAULT) != 0 ? "1" : "0");
            cards.put(card);
        }
        return cards;
    }

    /** One card as listCards gives it, with card_number, validity and balance for a personalised one. */
    public JSONObject queryCard(String aid) throws SnowballException, JSONException {
        JSONArray cards = listCards();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            if (!card.getString("instance_id").equalsIgnoreCase(aid)) {
                continue;
            }
            if ("2".equals(card.getString("install_status"))) {
                List<String> answers = run(aid, READ_CARD_FILE, GET_BALANCE);
                String file = answers.get(0);
                card.put("card_number", file.substring(0, 16));
                card.put("validity", file.substring(16, 24));
                card.put("balance", String.valueOf(Long.parseLong(answers.get(1), 16)));
            }
            return card;
        }
        throw new SnowballException("card not installed " + aid, 410004);
    }
}

/*
 * Runs batches of APDU commands against the first device known to DeviceManager, over a channel
 * obtained from McuService, and reports the outcome as a TaskResult with a result code and
 * message. executeApdu resolves the device connection and rebuilds the SnowballAPDU whenever the
 * connection's uuid differs from the one last seen. It then hands off to handler, which opens a
 * channel for the content's instance id, sends each command in order, checks each response and
 * stops at the first failure; the channel is closed afterwards. The apdu and curuuid fields are
 * state shared across calls, and release clears apdu so the next use re-creates it.
 */
package com.elterix.apdu.mcu_oma;

import android.content.Context;

import com.elterix.apdu.IApdu;
import com.elterix.apdu.bean.Content;
import com.elterix.apdu.internal.INfcChannel;
import com.elterix.apdu.mcu_oma.constant.McuCodeMessage;
import com.elterix.apdu.mcu_oma.fundation.McuService;
import com.elterix.apdu.mcu_oma.fundation.NfcObject;
import com.elterix.apdu.service.SnowballNfcException;
import com.elterix.apdu.util.Utils;
import com.elterix.common.bean.Command;
import com.elterix.common.bean.TaskResult;
import com.elterix.common.log.LogUtil;
import com.elterix.common.util.ByteHelperUtil;
import com.elterix.common.util.ObjectUtil;
import com.elterix.common.util.ValueUtil;
import com.yunos.cloudkit.devices.api.Device;
import com.yunos.cloudkit.devices.api.DeviceConnection;
import com.yunos.cloudkit.devices.api.DeviceManager;
import com.yunos.cloudkit.devices.device.bluetoothdevice.SnowballAPDU;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class McuApdu implements IApdu {
    private String TAG = "McuApdu";
    /**
     * Uuid of the connection the current apdu was built for; it starts empty, so the first call
     * whose connection reports a different uuid builds a new SnowballAPDU.
     */
    private String curuuid = "";

    /**
     * Transport passed to McuService.pullChannel; handler re-creates it when null, while
     * fetchChannel replaces it on every call.
     */
    private SnowballAPDU apdu;


    /**
     * Holds the open channels; closeChannel, closeChannlAll and release all delegate to it.
     */
    private McuService mcuService = new McuService();

    /**
     * 执行apdu指令
     */
    @Override
    public TaskResult<Content> executeApdu(Context context, Content acontent) {

        // Stays without a result code unless initialisation or an exception fills one in, so an
        // empty code after the try means setup succeeded.
        TaskResult<Content> taskResult = new TaskResult<Content>();
        try {

            // Guard so that every later step has a service to call.
            if (mcuService == null) {
                mcuService = new McuService();
            }
            LogUtil.log(TAG,
                    " executeApdu new Device object start ");
            // Only device index 0 is used; with no device, or no default connection, the method
            // returns null rather than a TaskResult, so callers must check for null.
            Device dev = DeviceManager.instance().getDevice(0);
            if (dev == null) {
                return null;
            } else {
                LogUtil.log(TAG,
                        " executeApdu new Device object end ");
            }
            LogUtil.log(TAG,
                    " executeApdu new DeviceConnection object end ");
            DeviceConnection conn = dev.getDefaultDeviceConnection();
            if (conn == null) {
                return null;
            } else {
                LogUtil.log(TAG,
                        " executeApdu new DeviceConnection object end ");
            }


            // When this uuid differs from curuuid, channels opened through the old apdu are closed
            // and a new SnowballAPDU is built before any command runs; a null uuid throws on
            // equals and is reported through the catch as 499999.
            String uuid = conn.getCuuid();

            if (!uuid.equals(curuuid)) {
                LogUtil.log(TAG,
                        " executeApdu setuuid before, curuuid is "
                                + curuuid);
                curuuid = uuid;
                LogUtil.log(TAG,
                        " executeApdu setuuid end, curuuid is "
                                + curuuid);

                if (apdu != null) {
                    LogUtil.log(TAG, " apdu is not null");

                    closeChannlAll();
                    apdu = null;
                }
                // On failure initSnowballApdu fills the result code, which makes the method return
                // before handler runs.
                initSnowballApdu(taskResult);
                if (!ValueUtil.isEmpty(taskResult.getResult_code())) {
                    return taskResult;
                }
            }
        } catch (Exception e) {
            // Keeps a code already set by an earlier step; otherwise any exception becomes the
            // generic 499999 with the exception message.
            if (ValueUtil.isEmpty(taskResult.getResult_code())) {
                taskResult.setResult_code("499999");
                taskResult.setResult_msg(e.getMessage());
            }
            return taskResult;
        }
        // The channel for this content is closed whatever handler reported, so each call opens and
        // closes its own channel.
        TaskResult<Content> mResult = handler(context, acontent);
        closeChannel(acontent);
        return mResult;
    }

    @Override
    public TaskResult<Content> executeApduKeep(Context context, Content acontent) {
        // Same behaviour as executeApdu, including closing the channel at the end.
        return executeApdu(context, acontent);
    }

    /**
     * 获取channel对象
     *
     * @param context
     * @param aparam
     */
    @Override
    public TaskResult<INfcChannel> fetchChannel(Context context, Content aparam) {
        TaskResult<INfcChannel> taskResult = new TaskResult<INfcChannel>();
        // Always builds a fresh SnowballAPDU, replacing any existing one, before pulling a
        // channel.
        if (!initSnowballApduInside()) {
            taskResult.setResult_code(McuCodeMessage.INIT_SNOWBALLAPDU_FAILD);
            taskResult.setResult_msg(McuCodeMessage.INIT_SNOWBALLAPDU_FAILD_MSG);
            return taskResult;
        }
        NfcObject nfcChannel;
        try {
            // Success requires the channel's open response, as hex, to end in 9000; any other
            // status gives 499999 with the hex response as the message, and a null NfcObject sets
            // no code here.
            nfcChannel = mcuService.pullChannel(apdu, aparam.getInstance_id(), aparam.getChannelType(), aparam.getMediaType());

            if (nfcChannel != null) {
                byte[] response = nfcChannel.getResponse();
                String responseStr = ByteHelperUtil.toHexString(response);
                if (responseStr.endsWith("9000")) {
                    taskResult.setData(nfcChannel.getNfcChannel());
                    taskResult.setResult_code("0");
                    taskResult.setResult_msg(" fetchChannel successfully ");
                } else {
                    taskResult.setResult_code("499999");
                    taskResult.setResult_msg(responseStr);
                }
            }
        } catch (SnowballNfcException ex) {

            ex.printStackTrace();
            // Utils converts the exception message into a detailed code, starting from the base
            // value 400954.
            taskResult.setResult_code("" + Utils.convertDetailErrorCodeForSe(400954, ex.getMessage()));

            taskResult.setResult_msg("fetch channle failure " + ex.getMessage());
        }


        // When the code is 400903, which handler reports as the basic channel being in use, all
        // channels are closed and apdu dropped, so the next call starts over.
        if (taskResult.getResult_code().equals("400903")) {
            release();
            LogUtil.log(TAG, " because basic channel in use" +
                    ",shutdown seservice ");
        }
        return taskResult;
    }

    /**
     * 关闭通道
     *
     * @param aparam
     */
    @Override
    public void closeChannel(Content aparam) {
        mcuService.closeChannel(aparam);
    }


    @Override
    public void closeChannlAll() {
        mcuService.closeChannelAll();
    }

    /**
     * 关闭服务端
     */
    @Override
    public void release() {
        // Dropping apdu makes the next handler call or fetchChannel build a new one; curuuid is
        // kept, so executeApdu alone will not rebuild it for the same device.
        mcuService.closeChannelAll();
        apdu = null;
    }

    @Override
    public void SetDevice(String uuid) {

    }

    // 执行apdu操作
    private TaskResult<Content> handler(Context context, Content acontent) {
        // The result starts at code 0 and is only overwritten when a step fails.
        String info = " handler ";
        // 定义返回值
        TaskResult<Content> result = new TaskResult<Content>();
        result.setResult_code("0");
        result.setResult_msg("success");
        // If initialisation fails here, the init-failure code is recorded but the commands are
        // still attempted, and later steps may overwrite that code.
        if (apdu == null) {
            initSnowballApdu(result);
        }
        try {
            Content resultApdu = new Content();
            result.setData(resultApdu);
            LogUtil.log(TAG, info + " start  ");
            // Without a content or an instance id nothing is sent and the result is 499999.
            if (acontent != null
                    && !ValueUtil.isEmpty(acontent.getInstance_id())) {
                // 指令
                ObjectUtil.updateAllValueOfBean(resultApdu, acontent,
                        "command_list");
                // Responses are written into these new Command objects, which the returned Content
                // carries.
                List<Command> resultApduCommandList = new ArrayList<Command>();
                if (acontent.getCommands() != null && acontent.getCommands().size() > 0) {
                    // 复制每个APDU指令
                    for (Command ac : acontent.getCommands()) {
                        Command apduTarget = new Command();
                        ObjectUtil.updateAllValueOfBean(apduTarget, ac);
                        resultApduCommandList.add(apduTarget);
                    }
                }
                resultApdu.setCommands(resultApduCommandList);
                // Opens the channel for the instance id; its open response must end in 9000 before
                // any command is sent.
                NfcObject nfcObject = mcuService.pullChannel(apdu, acontent.getInstance_id(), acontent.getChannelType(), acontent.getMediaType());
                String res = ByteHelperUtil.toHexString(nfcObject.getResponse());

                LogUtil.log(TAG, " apdu-execute:aid=" + acontent.getInstance_id() + ",response:" + res);

                // A response shorter than four hex digits, or one not ending in 9000, goes through
                // setFlyTaCode, so 6A82 gives the default 400902; only a null hex string yields
                // 400903.
                if (res==null ||res.length() < 4 || !"9000".equals(res.substring(res.length() - 4))) {
                    if (res != null) {
                        setFlyTaCode(result, res);
                    } else {
                        LogUtil.log(TAG, " openChannel failed ");
                        result.setResult_code("400903");
                        result.setResult_msg("basic nfc channel in use");
                    }
                    return result;
                }
                // The last four hex digits, the status word, are kept as the channel status, e.g.
                // 9000.
                resultApdu.setChannel_status(res.substring(res.length() - 4));

                LogUtil.log(TAG, " apdu-execute:aid=" + acontent.getInstance_id());


                List<Command> commands = resultApdu.getCommands();
                String pro;
                // Commands run in list order on the one channel; the loop stops at the first
                // failing response or exception, and later commands get no result.
                for (Command apduCommand : commands) {

                    if (apduCommand.getProgress() != null) {
                        pro = apduCommand.getProgress();
                    } else {
                        pro = "";
                    }
                    // A non-empty progress is written to both the caller's content and the
                    // returned one, so the last such value seen becomes the current progress.
                    if (!ValueUtil.isEmpty(pro)) {
                        acontent.setProgress_current(pro);
                        resultApdu.setProgress_current(pro);
                    }
                    LogUtil.log(TAG,
                            info + " apdu-execute:progress="
                                    + apduCommand.getProgress());

                    LogUtil.log(TAG,
                            info + " apdu-execute:command="
                                    + apduCommand.getCommand());
                    try {
                        long start = System.currentTimeMillis();
                        String ad = apduCommand.getCommand();
                        byte[] ad_byte = ByteHelperUtil.hexStringToByteArray(ad);
                        LogUtil.log(TAG, info + " apdu-execute:ad:" + ad_byte + "," + ad_byte.length);
                        LogUtil.log(TAG, info + " apdu-execute:nfcchannel:" + nfcObject.getNfcChannel() + start);
                        // The response is stored on the command before any check, so a failing
                        // command still carries its hex response.
                        byte[] response = nfcObject.getNfcChannel().transmit(ad_byte);
                        res = ByteHelperUtil.toHexString(response);
                        apduCommand.setResult(res);
                        LogUtil.log(TAG, " apdu-execute:response=" + res + ",costtime:" + (System.currentTimeMillis() - start) + " ms ");
                        // 正则表达验证

                        String regex = apduCommand.getChecker();
                        // With a checker, the whole hex response must match it as a regular
                        // expression, since Pattern.matches anchors both ends; a match skips the
                        // special-command and 9000 checks.
                        if (!ValueUtil.isEmpty(regex)) {
                            LogUtil.log(TAG, " need use regex judge ");
                            boolean matchflag = Pattern.matches(regex, res);
                            if (!matchflag) {
                                LogUtil.log(TAG, " apdu-response match regex failure " + regex);
                                setFlyTaCode(result, res);
                                break;
                            }
                            LogUtil.log(TAG, " apdu-response match regex successfully " + regex);

                            continue;
                        }
                        // This command's response is never checked, so the loop goes on to the
                        // next command.
                        if (apduCommand.getCommand().equals("FFFFFFFFFF")) {//特殊指令不需要判断9000，否则无法进入下个指令
                            LogUtil.log(TAG, " no need judge,uid no response sw ");
                            continue;
                        }
                        LogUtil.log(TAG, " no need use regex judge ");

                        // Without a checker the response must end in 9000; otherwise its full hex
                        // text goes to setFlyTaCode and the loop stops.
                        if (!res.endsWith("9000")) {

                            setFlyTaCode(result, res);
                            break;
                        }
                    } catch (Exception e) {
                        // Any failure while decoding, sending or matching, such as malformed hex
                        // or an invalid regex, ends the loop with 499999 and the exception
                        // message.
                        e.printStackTrace();
                        LogUtil.log(TAG,
                                " apdu-execute exception "
                                        + e.getMessage());
                        result.setResult_msg(e.getMessage());
                        result.setResult_code("499999");
                        break;
                    }

                }
            } else {
                LogUtil.log(TAG, info + " end content or instance_id is null");
                result.setResult_code("499999");
                result.setResult_msg("异常错误");
            }
        } catch (Exception e) {
            // Catches failures outside the per-command handling, such as a null NfcObject from
            // pullChannel, and replaces any code set so far with 499999.
            result.setResult_msg(e.getMessage());
            result.setResult_code("499999");
        }
        return result;
    }

    /**
     * 根据设备返回值设置自定义错误码
     *
     * @param result
     * @param response
     */
    private void setFlyTaCode(TaskResult<Content> result, String response) {
        LogUtil.log(TAG, "start to reSet acme code" + response);
        // The whole response is compared without regard to case, so exactly 2D31 maps to
        // FAIL_TIMEOUT, while 01022D31 falls through to the default 400902.
        if (response.equalsIgnoreCase("2D31")) {
            result.setResult_code(McuCodeMessage.FAIL_TIMEOUT);
            result.setResult_msg(McuCodeMessage.FAIL_TIMEOUT_MSG);
        } else if (response.equalsIgnoreCase("2D32")) {
            result.setResult_code(McuCodeMessage.FAIL_SENDING_BT_REQ);
            result.setResult_msg(McuCodeMessage.FAIL_SENDING_BT_REQ_MSG);
        } else if (response.equalsIgnoreCase("2D33")) {
            result.setResult_code(McuCodeMessage.FAIL_BT_CONNECTION);
            result.setResult_msg(McuCodeMessage.FAIL_BT_CONNECTION_MSG);
        } else if (response.equalsIgnoreCase("2D35")) {
            result.setResult_code(McuCodeMessage.FAIL_JSON);
            result.setResult_msg(McuCodeMessage.FAIL_JSON_MSG);
        } else if (response.equalsIgnoreCase("2D36")) {
            result.setResult_code(McuCodeMessage.FAIL_CATEGORY);
            result.setResult_msg(McuCodeMessage.FAIL_CATEGORY_MSG);
        } else if (response.equalsIgnoreCase("2D43")) {
            result.setResult_code(McuCodeMessage.FAIL_BT_RESPONSE_ERROR);
            result.setResult_msg(McuCodeMessage.FAIL_BT_RESPONSE_ERROR_MSG);
        } else if (response.equalsIgnoreCase("2D34")) {
            result.setResult_code(McuCodeMessage.FAIL_EMPTYVALUE);
            result.setResult_msg(McuCodeMessage.FAIL_EMPTYVALUE_MSG);
        }else{//默认的bse错误信息
            result.setResult_code("400902");
            result.setResult_msg("apdu execute error");

        }
    }

    /**
     * 初始化SnowballApdu
     */
    private void initSnowballApdu(TaskResult<Content> temp) {
        // Sets only the init-failure code and message; on success the result is left untouched,
        // which callers read as no error.
        if (!initSnowballApduInside()) {
            temp.setResult_code(McuCodeMessage.INIT_SNOWBALLAPDU_FAILD);
            temp.setResult_msg(McuCodeMessage.INIT_SNOWBALLAPDU_FAILD_MSG);
        }
    }

    /**
     * 初始化SnowballApdu
     *
     * @return
     */
    private boolean initSnowballApduInside() {
        boolean flag = true;
        try {
            // Any previous instance is replaced; a NullPointerException thrown while constructing
            // counts as failure, and other exceptions propagate to the caller.
            apdu = new SnowballAPDU();
            if (apdu == null) {
                LogUtil.log(TAG, " SnowballAPDU constructor return null ");
                flag = false;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }
}

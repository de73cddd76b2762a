/*
 * Resolves operation result codes into user-facing messages, reading localised strings through the
 * context held by BaseApplication. Each method is a stateless static lookup. A known code selects
 * a string resource, and any other code falls back to text built from the code itself. getCmns
 * instead appends the code to a message the caller supplies, using the private getMsg helper.
 */
package com.alvenix.fiyta.ActUtils;

import com.alvenix.fiyta.R;
import com.alvenix.fiyta.application.BaseApplication;

public class CodeUtils {

    /**
     * 获取需要显示的错误信息
     */
    public static String getWSCode(String ret, String msg) {
        // 400814：初始化网络失败，其余均按开卡失败处理
        if (ret.equals("400814")) {
            // Reached only when ret matches exactly, case included; because equals is called on
            // ret, a null ret throws before either branch runs.
            return BaseApplication.getContext().getString(R.string.init_net_fail);
        } else {
            // Every other ret value lands here, so callers cannot tell different codes apart from
            // the returned text.
            return BaseApplication.getContext().getString(R.string.open_bus_card_fail);
        }
    }

    /**
     * 根据 返回码 求取错误提示语
     */
    public static String getBindErrorResponse(int code) {
        // Unknown codes are not localised: 7 becomes "code=7".
        String msgResp;
        // Code 102 and a fixed set of negative codes each select their own resource, whose name
        // mirrors the absolute value; for example -14 selects error_14 and -300 selects error_300.
        switch (code) {
            case 102:
                msgResp = BaseApplication.getContext().getString(R.string.error_102);
                break;
            // In this bind table -1 maps to error_1, while the unbind table below maps the same
            // code to init_net_fail.
            case -1:
                msgResp = BaseApplication.getContext().getString(R.string.error_1);
                break;
            case -4:
                msgResp = BaseApplication.getContext().getString(R.string.error_4);
                break;
            case -14:
                msgResp = BaseApplication.getContext().getString(R.string.error_14);
                break;
            case -15:
                msgResp = BaseApplication.getContext().getString(R.string.error_15);
                break;
            case -16:
                msgResp = BaseApplication.getContext().getString(R.string.error_16);
                break;
            case -18:
                msgResp = BaseApplication.getContext().getString(R.string.error_18);
                break;
            case -25:
                msgResp = BaseApplication.getContext().getString(R.string.error_25);
                break;
            case -40:
                msgResp = BaseApplication.getContext().getString(R.string.error_40);
                break;
            case -41:
                msgResp = BaseApplication.getContext().getString(R.string.error_41);
                break;
            case -42:
                msgResp = BaseApplication.getContext().getString(R.string.error_42);
                break;
            case -43:
                msgResp = BaseApplication.getContext().getString(R.string.error_43);
                break;
            case -44:
                msgResp = BaseApplication.getContext().getString(R.string.error_44);
                break;
            case -45:
                msgResp = BaseApplication.getContext().getString(R.string.error_45);
                break;
            case -46:
                msgResp = BaseApplication.getContext().getString(R.string.error_46);
                break;
            case -47:
                msgResp = BaseApplication.getContext().getString(R.string.error_47);
                break;
            case -100:
                msgResp = BaseApplication.getContext().getString(R.string.error_100);
                break;
            case -200:
                msgResp = BaseApplication.getContext().getString(R.string.error_200);
                break;
            case -300:
                msgResp = BaseApplication.getContext().getString(R.string.error_300);
                break;
            default:
                msgResp = "code=" + code;
                break;
        }

        // Every branch assigns msgResp before its break, so the variable is always set when it is
        // returned.
        return msgResp;
    }

    /**
     * 根据 返回码 求取错误提示语
     */
    public static String getUnBindErrorResponse(int code) {
        String msgResp;
        // Same table as getBindErrorResponse with three differences: -1 and -44 show the
        // network-initialisation message, and -46 and -47 have no case. Those two therefore fall
        // to the default, so -46 yields "code=-46".
        switch (code) {
            case 102:
                msgResp = BaseApplication.getContext().getString(R.string.error_102);
                break;
            case -1:
                msgResp = BaseApplication.getContext().getString(R.string.init_net_fail);
                break;
            case -4:
                msgResp = BaseApplication.getContext().getString(R.string.error_4);
                break;
            case -14:
                msgResp = BaseApplication.getContext().getString(R.string.error_14);
                break;
            case -15:
                msgResp = BaseApplication.getContext().getString(R.string.error_15);
                break;
            case -16:
                msgResp = BaseApplication.getContext().getString(R.string.error_16);
                break;
            case -18:
                msgResp = BaseApplication.getContext().getString(R.string.error_18);
                break;
            case -25:
                msgResp = BaseApplication.getContext().getString(R.string.error_25);
                break;
            case -40:
                msgResp = BaseApplication.getContext().getString(R.string.error_40);
                break;
            case -41:
                msgResp = BaseApplication.getContext().getString(R.string.error_41);
                break;
            case -42:
                msgResp = BaseApplication.getContext().getString(R.string.error_42);
                break;
            case -43:
                msgResp = BaseApplication.getContext().getString(R.string.error_43);
                break;
            case -44:
                // -44 shares the network-initialisation text with -1 here instead of using
                // error_44.
                msgResp = BaseApplication.getContext().getString(R.string.init_net_fail);
                break;
            case -45:
                msgResp = BaseApplication.getContext().getString(R.string.error_45);
                break;
            case -100:
                msgResp = BaseApplication.getContext().getString(R.string.error_100);
                break;
            case -200:
                msgResp = BaseApplication.getContext().getString(R.string.error_200);
                break;
            case -300:
                msgResp = BaseApplication.getContext().getString(R.string.error_300);
                break;
            default:
                // Codes without a case, including -46 and -47 in this table, are returned as
                // unlocalised text such as "code=-47".
                msgResp = "code=" + code;
                break;
        }

        return msgResp;
    }

    /**
     * Delegates to getMsg, so the result is msg with the code label appended directly and no
     * separator in between.
     */
    public static String getCmns(int code, String msg) {
        return getMsg(code, msg);
    }

    private static String getMsg(int code, String msg) {
        // The label uses a full-width colon, so msg "Failed" with code 5 gives "Failedcode：5". A
        // null msg becomes the text "null" through string concatenation, giving "nullcode：5".
        msg += ("code：" + code);
        return msg;
    }


}

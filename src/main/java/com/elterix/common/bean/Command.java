package com.elterix.common.bean;

/**
 * One APDU of a script: the command in hex, an optional regex the whole response must match, the
 * progress it marks, and the response once sent.
 */
public class Command {
    private String command;
    private String checker;
    private String progress;
    private String result;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getChecker() {
        return checker;
    }

    public void setChecker(String checker) {
        this.checker = checker;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}

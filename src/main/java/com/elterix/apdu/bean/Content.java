package com.elterix.apdu.bean;

import com.elterix.common.bean.Command;

import java.util.List;

/**
 * A script for one applet: the AID to select (instance_id), the channel to use (0 basic, else a
 * logical one), and the commands. The card server sends it as JSON with these field names.
 */
public class Content {
    private String instance_id;
    private int channel_type;
    private int media_type;
    private List<Command> command_list;
    private String channel_status;
    private String progress_current;

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public int getChannelType() {
        return channel_type;
    }

    public int getMediaType() {
        return media_type;
    }

    public List<Command> getCommands() {
        return command_list;
    }

    public void setCommands(List<Command> commands) {
        this.command_list = commands;
    }

    public String getChannel_status() {
        return channel_status;
    }

    public void setChannel_status(String channel_status) {
        this.channel_status = channel_status;
    }

    public void setProgress_current(String progress_current) {
        this.progress_current = progress_current;
    }
}

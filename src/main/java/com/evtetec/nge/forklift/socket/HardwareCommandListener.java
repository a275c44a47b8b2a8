package com.evtetec.nge.forklift.socket;

import java.util.List;

public interface HardwareCommandListener {

    /**
     * This method will relay new hardware messages to the listener from the Socket Server.
     *
     */
    public void newHardwareMessageReceived(List<String> hwMessages);
}

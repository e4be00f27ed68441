/*
 * Holds a recognized command name with an optional parameter, parsed from request path segments;
 * only the six names in COMMANDS produce an instance.
 */
package com.torbetix.was.mvsa.smartendpointclient.proxy.embedded;

import java.util.Arrays;
import java.util.List;

final class DSECommand {

    static final String COMMAND_LOGS = "dselogs";
    static final String COMMAND_START_CAPTURE = "startcapture";
    static final String COMMAND_STOP_CAPTURE = "stopcapture";
    static final String COMMAND_GET_CAPTURE = "getcapture";
    static final String COMMAND_DIAGNOSTICS = "diagnostics";
    static final String COMMAND_INFO = "info";

    /**
     * contains compares strings exactly, so a name such as INFO in capitals is not recognized.
     */
    private static final List<String> COMMANDS = Arrays.asList(
            COMMAND_LOGS,
            COMMAND_START_CAPTURE,
            COMMAND_STOP_CAPTURE,
            COMMAND_GET_CAPTURE,
            COMMAND_DIAGNOSTICS,
            COMMAND_INFO
    );

    private String name;
    private String parameter;

    DSECommand(String command, String parameter) {
        setName(command);
        setParameter(parameter);
    }

    /**
     * Returns null for an unknown name. For example, {"dselogs", "2"} gives name dselogs with
     * parameter "2", while {"info"} gives a null parameter. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    static DSECommand getDSECommand(String[] commandParts) {
        String commandStr = commandParts[0];
        DSECommand command = null;
        if (COMMANDS.contains(commandStr)) {
            String parameter = (commandParts.length > 1) ? commandParts[1] : null;
            command = new DSECommand(commandStr, parameter);
        }
        return command;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getParameter() {
        return parameter;
    }

    void setParameter(String parameter) {
        this.parameter = parameter;
    }
}

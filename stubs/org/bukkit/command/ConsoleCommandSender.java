// Stand-in for the server console as a command sender: prints what it is sent and has every permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = new ArrayList<>();

    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[console] " + message);
    }

    public boolean hasPermission(String permission) { return true; }

    public String getName() { return "CONSOLE"; }

    public List<String> getReceived() { return received; }
}

// Part of the stand-in host: the server console as a command sender; what it receives is printed as "[console] text".
package standin;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public class ConsoleSender implements CommandSender {

    private final Consumer<String> out;

    public ConsoleSender(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public boolean hasPermission(String node) {
        // Always true here; on Bukkit the console is an operator, so a node whose default is false
        // is still denied to it.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        out.accept("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}

// The stand-in host: a console server that loads the plug-in as Paper would and lets you act as players, one command a line.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Makes the worlds world, world_nether and world_the_end, offers "Vault" (an in-memory economy)
 * and "Essentials" (prices set here) before the plug-in enables, as softdepend orders them, then
 * loads the plug-in that plugin.yml on the classpath names. Tests drive it in-process with run().
 * The host itself does not check a command's plugin.yml permission: the plug-in's own checks answer.
 */
public class Server {

    public static final String DEFAULT_FOLDER = "run/plugins/CalviLio";

    private final Threads threads = new Threads();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(threads);
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(threads);
    private final RegionScheduler regionScheduler = new RegionScheduler(threads);
    private final BukkitScheduler scheduler = new BukkitScheduler(threads);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commandsByLabel = new ConcurrentHashMap<>();
    private final List<String> transcript = new CopyOnWriteArrayList<>();
    private final File dataFolder;
    private final PrintStream out;
    private final ConsoleSender console = new ConsoleSender(this::print);
    private final VaultEconomy economy;
    private final Essentials essentials;
    private Map<String, Object> description;
    private JavaPlugin plugin;

    /** withVault/withShop: whether the Vault economy and the Essentials prices are present. */
    public Server(File dataFolder, boolean withVault, boolean withShop, PrintStream out) {
        this.dataFolder = dataFolder;
        this.out = out;
        this.economy = withVault ? new VaultEconomy() : null;
        this.essentials = withShop ? new Essentials(logger("Essentials")) : null;
    }

    public Threads getThreads() { return threads; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalRegionScheduler; }
    public RegionScheduler getRegionScheduler() { return regionScheduler; }
    public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * This is a snapshot copy, so later joins and quits do not show in it; Bukkit's collection is
     * a live read-only view of the online players.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public Player getKnownPlayer(UUID uuid) { return known.get(uuid); }
    public JavaPlugin getPlugin() { return plugin; }
    public File getDataFolder() { return dataFolder; }
    public VaultEconomy getEconomy() { return economy; }
    public List<String> getTranscript() { return new ArrayList<>(transcript); }

    /** The player of that name (online or once online), or null. */
    public Player player(String name) {
        return known.get(offlineUuid(name));
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player p = known.get(uuid);
        if (p != null && p.isOnline()) return p;
        return new Offline(uuid, p != null ? p.getName() : null, p != null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p != null) return p;
        for (Player k : known.values()) {
            if (k.getName().equalsIgnoreCase(name)) return new Offline(k.getUniqueId(), k.getName(), true);
        }
        // A name never seen gets its offline-mode UUID at once; an online-mode Paper server would
        // look the profile up instead.
        return new Offline(offlineUuid(name), name, false);
    }

    // ------------------------------------------------------------------ output

    private void print(String line) {
        transcript.add(line);
        synchronized (out) {
            out.println(line);
        }
    }

    private void reply(String line) {
        print("> " + line);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(handler(name));
        return logger;
    }

    /** Prints log records as "[LEVEL] [NAME] message"; a null name takes the logger's own (libraries' logs). */
    private Handler handler(String name) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                String source = name != null ? name : record.getLoggerName().substring(record.getLoggerName().lastIndexOf('.') + 1);
                print("[" + record.getLevel() + "] [" + source + "] " + (record.getParameters() == null ? record.getMessage() : java.text.MessageFormat.format(record.getMessage(), record.getParameters())));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String l : trace.toString().split("\n")) print("    " + l.stripTrailing());
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        };
    }

    // ------------------------------------------------------------------ life cycle

    public void start() throws Exception {
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(handler(null));
        worlds.put("world", new World("world", Material.GRASS_BLOCK, Material.DIRT));
        worlds.put("world_nether", new World("world_nether", Material.NETHERRACK, Material.NETHERRACK));
        worlds.put("world_the_end", new World("world_the_end", Material.END_STONE, Material.END_STONE));
        if (economy != null) {
            HostPlugin vault = new HostPlugin("Vault", logger("Vault"));
            pluginManager.addPlugin(vault);
            servicesManager.register(Economy.class, economy, vault);
        }
        if (essentials != null) pluginManager.addPlugin(essentials);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the classpath");
            description = new Yaml().load(in);
        }
        registerPermissions();
        threads.callOnMain(() -> {
            enablePlugin();
            return null;
        });
        threads.flush(5000);
    }

    @SuppressWarnings("unchecked")
    private void registerPermissions() {
        Object perms = description.get("permissions");
        if (!(perms instanceof Map<?, ?> map)) return;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Map<String, Object> def = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (def.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
            if (def.get("children") instanceof List<?> c) c.forEach(k -> children.put(String.valueOf(k), true));
            Object value = def.get("default");
            pluginManager.addPermission(String.valueOf(e.getKey()), value == null ? null : String.valueOf(value), children);
        }
    }

    @SuppressWarnings("unchecked")
    private void enablePlugin() throws Exception {
        String name = String.valueOf(description.get("name"));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        commandsByLabel.clear();
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String label = String.valueOf(e.getKey()).toLowerCase();
                Map<String, Object> def = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
                List<String> aliases = new ArrayList<>();
                if (def.get("aliases") instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a).toLowerCase()));
                else if (def.get("aliases") != null) aliases.add(String.valueOf(def.get("aliases")).toLowerCase());
                PluginCommand command = new PluginCommand(label, plugin);
                commands.put(label, command);
                // Only the bare label and its aliases are looked up. Bukkit also registers each
                // command under a "pluginname:label" form, which this console does not accept.
                commandsByLabel.put(label, command);
                aliases.forEach(a -> commandsByLabel.putIfAbsent(a, command));
            }
        }
        // onLoad is never called here; Paper calls it on each plug-in before any plug-in is
        // enabled.
        plugin.init(name, dataFolder, logger(name), commands);
        pluginManager.addPlugin(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", t);
            disablePlugin();
        }
    }

    private void disablePlugin() {
        if (plugin == null) return;
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + description.get("version"));
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        threads.cancelAll(plugin);
        pluginManager.unregisterAll(plugin);
        servicesManager.unregisterAll(plugin);
    }

    /** Disables the plug-in and ends the server's threads. */
    public void stop() {
        try {
            threads.callOnMain(() -> {
                disablePlugin();
                return null;
            });
        } catch (Exception e) {
            print("[SEVERE] [Server] " + e);
        }
        threads.flush(2000);
        threads.shutdown();
    }

    // ------------------------------------------------------------------ the console

    /**
     * Runs one console line and waits for the work it started; returns what was printed meanwhile.
     */
    public List<String> run(String line) {
        int from = transcript.size();
        try {
            execute(line.trim());
        } catch (Exception e) {
            reply("error: " + e);
        }
        threads.flush(5000);
        return new ArrayList<>(transcript.subList(from, transcript.size()));
    }

    private void execute(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        int colon = line.indexOf(": ");
        String[] w = line.split("\\s+");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            String who = line.substring(0, colon);
            String rest = line.substring(colon + 2).trim();
            if (who.equals("console")) {
                onMain(() -> dispatch(console, rest));
                return;
            }
            Player p = Bukkit.getPlayerExact(who);
            if (p == null) {
                reply(who + " is not online");
                return;
            }
            playerLine(p, rest);
            return;
        }
        switch (w[0]) {
            case "join" -> onMain(() -> join(w[1], w.length > 2 && w[2].equals("op")));
            case "quit" -> onMain(() -> quit(w[1]));
            case "perm" -> {
                Player p = player(w[1]);
                if (p == null) reply(w[1] + " has never joined");
                else {
                    boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                    p.setPermission(w[2], value);
                    reply(w[1] + (value ? " now has " : " is now denied ") + w[2]);
                }
            }
            // restart makes a new instance from the classes already loaded, so the plug-in's
            // static fields keep their values, unlike a real server restart in a fresh JVM.
            case "restart" -> onMain(() -> {
                disablePlugin();
                threads.flush(3000);
                enablePlugin();
            });
            case "money" -> {
                if (economy == null) reply("there is no economy (started with --no-vault)");
                else {
                    economy.setBalance(offlineUuid(w[1]), Double.parseDouble(w[2]));
                    reply(w[1] + "'s balance is now " + economy.getBalance(offlineUuid(w[1])));
                }
            }
            case "balance" -> reply(economy == null ? "there is no economy (started with --no-vault)" : w[1] + "'s balance is " + economy.getBalance(offlineUuid(w[1])));
            case "price" -> {
                if (essentials == null) reply("there is no shop plug-in (started with --no-shop)");
                else {
                    essentials.getWorth().setPrice(Material.valueOf(w[1].toUpperCase()), Double.parseDouble(w[2]));
                    reply("the worth of " + w[1].toUpperCase() + " is now " + w[2]);
                }
            }
            case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            case "spawn" -> onMain(() -> spawn(w));
            default -> reply("unknown verb: " + w[0]);
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private void onMain(Work work) throws Exception {
        threads.callOnMain(() -> {
            work.run();
            return null;
        });
    }

    private void join(String name, boolean op) {
        Player p = player(name);
        if (p != null && p.isOnline()) {
            reply(name + " is already online");
            return;
        }
        if (p == null) {
            p = new Player(offlineUuid(name), name, new Location(worlds.get("world"), 0.5, World.SURFACE_Y + 1, 0.5), this::print);
            known.put(p.getUniqueId(), p);
        } else {
            p.setPlayedBefore(true);
        }
        if (op) p.setOp(true);
        p.setOnline(true);
        online.add(p);
        reply(name + " joined the game" + (p.isOp() ? " (op)" : ""));
        // Only PlayerJoinEvent fires. The pre-login and login events that Paper fires first are
        // skipped, so a plug-in cannot refuse the player at login here.
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) {
            reply(name + " is not online");
            return;
        }
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p);
        p.setOnline(false);
        reply(name + " left the game");
    }

    private void spawn(String[] w) {
        World world = worlds.get(w[2]);
        if (world == null) {
            reply("no world named " + w[2]);
            return;
        }
        Location at = new Location(world, Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
        Entity entity = Mobs.create(w[1], at, w.length > 6 && w[6].equals("tamed"));
        if (entity == null) {
            reply("kinds: " + Mobs.KINDS);
            return;
        }
        if (w.length > 7 && w[6].equals("named")) entity.setCustomName(w[7]);
        // The entity is added without any spawn event. On Paper, spawning fires an
        // EntitySpawnEvent (a CreatureSpawnEvent for mobs) that a plug-in may cancel.
        world.addEntity(entity);
        reply("spawned " + entity + " in " + world.getName());
    }

    private void dispatch(CommandSender sender, String text) {
        String[] parts = text.substring(text.startsWith("/") ? 1 : 0).trim().split("\\s+");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commandsByLabel.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            if (!command.execute(sender, label, args)) {
                Object usage = description.get("commands") instanceof Map<?, ?> m && m.get(command.getName()) instanceof Map<?, ?> d ? d.get("usage") : null;
                if (usage != null) sender.sendMessage(Component.text(String.valueOf(usage).replace("<command>", label)));
            }
        } catch (Throwable t) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + plugin.getName(), t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    private void playerLine(Player p, String rest) throws Exception {
        if (rest.startsWith("/")) {
            onMain(() -> dispatch(p, rest));
            return;
        }
        String[] w = rest.split("\\s+");
        switch (w[0]) {
            case "click" -> onMain(() -> click(p, Integer.parseInt(w[1]), w.length > 2 ? w[2] : "left"));
            case "close" -> onMain(p::closeInventory);
            case "view" -> onMain(() -> view(p, w.length > 1 ? Integer.parseInt(w[1]) : -1));
            case "inv" -> onMain(() -> inv(p));
            case "give" -> onMain(() -> {
                ItemStack old = p.getInventory().getItem(0);
                p.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1));
                if (old != null) p.getInventory().addItem(old);
                reply(p.getName() + " now holds " + describe(p.getInventory().getItemInMainHand()));
            });
            case "move" -> onMain(() -> {
                World world = w.length > 4 ? worlds.get(w[4]) : p.getWorld();
                if (world == null) {
                    reply("no world named " + w[4]);
                    return;
                }
                p.teleport(new Location(world, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), p.getLocation().getYaw(), p.getLocation().getPitch()));
                reply(p.getName() + " is at " + p.getLocation());
            });
            case "where" -> reply(p.getName() + " is at " + p.getLocation() + " (health " + p.getHealth() + ", no-damage ticks " + p.getNoDamageTicks() + ")");
            case "attack" -> onMain(() -> attack(p, w[1]));
            case "kill" -> onMain(() -> {
                Player victim = Bukkit.getPlayerExact(w[1]);
                if (victim == null) {
                    reply(w[1] + " is not online");
                    return;
                }
                victim.setKiller(p);
                victim.setHealth(0);
                reply(victim.getName() + " was slain by " + p.getName());
                pluginManager.callEvent(new PlayerDeathEvent(victim));
                // Health is 0 only long enough to fire PlayerDeathEvent and is set back to 20 at
                // once; no respawn step or PlayerRespawnEvent follows, as it would on Paper.
                victim.setHealth(20.0);
            });
            case "interact" -> onMain(() -> {
                Location feet = p.getLocation();
                // The block is always the one just below the player's feet, of the named type,
                // whatever the player faces; on Paper the event carries the block actually
                // clicked.
                Block block = new Block(p.getWorld(), feet.getBlockX(), feet.getBlockY() - 1, feet.getBlockZ(), Material.valueOf(w[1].toUpperCase()));
                PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItemInMainHand(), block);
                pluginManager.callEvent(event);
                reply(p.getName() + " right-clicked " + block.getType() + (event.isCancelled() ? " (cancelled)" : "")
                        + " (END_CRYSTAL cooldown " + p.getCooldown(Material.END_CRYSTAL) + " ticks)");
            });
            case "pickup" -> onMain(() -> {
                ItemStack stack = new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                Item item = p.getWorld().dropItemNaturally(p.getLocation(), stack);
                EntityPickupItemEvent event = new EntityPickupItemEvent(p, item);
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    reply(p.getName() + " could not pick up " + item);
                    return;
                }
                // As on Paper, the inventory gets its own copy (here in the first empty slot), not the entity's stack.
                int empty = Arrays.asList(p.getInventory().getContents()).indexOf(null);
                if (empty >= 0) p.getInventory().setItem(empty, stack.clone());
                else p.getInventory().addItem(stack.clone());
                // The entity is removed even when addItem could not place everything, so what did
                // not fit is lost; on Paper the remainder stays on the ground.
                item.remove();
                reply(p.getName() + " picked up " + describe(stack));
            });
            case "drop" -> onMain(() -> {
                // This only spawns an item entity. No PlayerDropItemEvent fires and the player's
                // inventory keeps its items, unlike a real drop.
                Item item = p.getWorld().dropItemNaturally(p.getLocation(), new ItemStack(Material.valueOf(w[1].toUpperCase()), w.length > 2 ? Integer.parseInt(w[2]) : 1));
                reply(p.getName() + " dropped " + item);
            });
            default -> chat(p, rest);
        }
    }

    /** Chat is fired off the main thread, as on Paper, and broadcast unless cancelled. */
    private void chat(Player p, String text) {
        // The broadcast uses the original text in a fixed "<name> text" line to each online
        // player. Any change a handler makes to the event's message or viewers is not used,
        // whereas Paper renders the event's own message.
        AsyncChatEvent event = new AsyncChatEvent(p, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (Player other : online) other.sendMessage(Component.text("<" + p.getName() + "> " + text));
        }
    }

    private Entity findEntity(Player p, String target) {
        Player victim = Bukkit.getPlayerExact(target);
        if (victim != null) return victim;
        String id = target.startsWith("#") ? target.substring(1) : target;
        for (World world : worlds.values()) {
            for (Entity e : world.getEntities()) {
                if (String.valueOf(e.getEntityId()).equals(id)) return e;
            }
        }
        return null;
    }

    private void attack(Player p, String target) {
        Entity victim = findEntity(p, target);
        if (victim == null) {
            reply("no player or entity " + target);
            return;
        }
        // Damage is fixed at 1.0 and the victim's no-damage ticks are not checked, whereas vanilla
        // reduces or ignores hits during those ticks.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(p, victim, 1.0);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            reply(p.getName() + "'s attack on " + name(victim) + " was cancelled");
            return;
        }
        if (victim instanceof Player hurt) {
            // Health may reach zero or below here without any death; only the kill verb fires
            // PlayerDeathEvent.
            hurt.setHealth(hurt.getHealth() - event.getDamage());
            hurt.setNoDamageTicks(20);
        } else if (victim instanceof EnderCrystal) {
            // A hit crystal is simply removed; on Paper it explodes.
            victim.remove();
        }
        reply(p.getName() + " hit " + name(victim) + " (" + p.getName() + "'s no-damage ticks " + p.getNoDamageTicks() + ")");
    }

    private static String name(Entity e) {
        return e instanceof Player p ? p.getName() : e.toString();
    }

    private void click(Player p, int rawSlot, String how) {
        if (!p.hasWindowOpen()) {
            reply(p.getName() + " has no window open");
            return;
        }
        ClickType type = ClickType.valueOf(how.toUpperCase(Locale.ROOT).replace('-', '_'));
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && p.getOpenInventory() == view) vanillaClick(p, event);
    }

    /** What the client and server would do with an uncancelled click: shift moves, a plain click picks up or puts down. */
    private void vanillaClick(Player p, InventoryClickEvent event) {
        Inventory clicked = event.getClickedInventory();
        if (clicked == null) return;
        int slot = event.getSlot();
        ItemStack inSlot = clicked.getItem(slot);
        if (event.isShiftClick()) {
            if (inSlot == null) return;
            Inventory other = clicked == event.getView().getTopInventory() ? event.getView().getBottomInventory() : event.getView().getTopInventory();
            clicked.setItem(slot, other.addItem(inSlot).get(0));
            return;
        }
        // Every non-shift click type acts as a plain click. A right click takes or puts the whole
        // stack, where vanilla takes half or puts one, and number keys do not swap with the
        // hotbar.
        ItemStack cursor = p.getItemOnCursor();
        if (cursor == null) {
            p.setItemOnCursor(inSlot);
            clicked.setItem(slot, null);
        } else if (inSlot != null && inSlot.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), inSlot.getMaxStackSize() - inSlot.getAmount());
            inSlot.setAmount(inSlot.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            p.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            clicked.setItem(slot, cursor);
            p.setItemOnCursor(inSlot);
        }
    }

    private static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) return "nothing";
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? " \"" + plain(meta.displayName()) + "\"" : "";
        return item.getType() + " x" + item.getAmount() + name;
    }

    private static boolean filler(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType().name().endsWith("_STAINED_GLASS_PANE") && (meta == null || plain(meta.displayName()).isBlank());
    }

    private void view(Player p, int slot) {
        if (!p.hasWindowOpen()) {
            reply(p.getName() + " has no window open");
            return;
        }
        Inventory top = p.getOpenInventory().getTopInventory();
        if (slot >= 0) {
            ItemStack item = slot < top.getSize() ? top.getItem(slot) : null;
            reply("slot " + slot + ": " + describe(item));
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null && meta.hasEnchantmentGlintOverride()) reply("  glowing: " + meta.getEnchantmentGlintOverride());
            if (meta != null && meta.hasLore()) meta.lore().forEach(l -> reply("  | " + plain(l)));
            return;
        }
        reply(p.getName() + " sees \"" + plain(top.getTitle()) + "\" (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null && !filler(item)) reply("  " + i + ": " + describe(item));
        }
        if (p.getItemOnCursor() != null) reply("  cursor: " + describe(p.getItemOnCursor()));
    }

    private void inv(Player p) {
        reply(p.getName() + "'s inventory (raw slot = top size + slot while a window is open):");
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                reply("  " + i + ": " + describe(contents[i]));
                ItemMeta meta = contents[i].getItemMeta();
                if (meta != null && meta.hasLore()) meta.lore().forEach(l -> reply("    | " + plain(l)));
            }
        }
        if (!p.getInventory().getItemInOffHand().getType().isAir()) reply("  off hand: " + describe(p.getInventory().getItemInOffHand()));
    }

    // ------------------------------------------------------------------ main

    /** java standin.Server [--no-vault] [--no-shop] [DATA_FOLDER]; then one command a line on standard input. */
    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(List.of(args));
        boolean vault = !options.remove("--no-vault");
        boolean shop = !options.remove("--no-shop");
        File folder = new File(options.isEmpty() ? DEFAULT_FOLDER : options.get(0));
        Server server = new Server(folder, vault, shop, System.out);
        server.start();
        server.reply("stand-in server ready: worlds " + String.join(", ", server.worlds.keySet()) + "; type 'join NAME [op]', 'NAME: /command', 'stop'");
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (echo && !line.isBlank()) server.print("$ " + line.trim());
            server.run(line);
        }
        server.reply("stopping the server");
        server.stop();
        server.reply("server stopped");
    }
}

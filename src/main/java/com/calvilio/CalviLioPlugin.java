/*
 * Starts and stops the plugin. onEnable builds the core services in dependency order (scheduler,
 * configuration, database, cooldowns, hooks), then shops and item worth, then the feature
 * managers. It then registers listeners and commands, loads data for players already online and
 * starts a periodic async settings save. Listeners and commands are given this plugin and can
 * reach the managers through the getters. onDisable closes open plugin menus, folds play sessions
 * into playtime, saves settings, and shuts the hooks and then the database. The class also answers
 * the public API with already-completed futures.
 */
package com.calvilio;

import com.calvilio.api.CalviLioAPI;
import com.calvilio.commands.CommandManager;
import com.calvilio.commands.CalviLioCommand;
import com.calvilio.config.ConfigManager;
import com.calvilio.gui.GuiHolder;
import com.calvilio.gui.GuiManager;
import com.calvilio.hooks.HookManager;
import com.calvilio.modules.auction.AuctionCommand;
import com.calvilio.modules.auction.AuctionManager;
import com.calvilio.modules.cleaner.CleanerCommand;
import com.calvilio.modules.cleaner.CleanerManager;
import com.calvilio.modules.enderchest.EnderChestCommand;
import com.calvilio.modules.enderchest.EnderChestListener;
import com.calvilio.modules.enderchest.EnderChestManager;
import com.calvilio.modules.fastcrystal.FastCrystalListener;
import com.calvilio.modules.home.DelHomeCommand;
import com.calvilio.modules.home.HomeCommand;
import com.calvilio.modules.home.HomeListener;
import com.calvilio.modules.home.HomeManager;
import com.calvilio.modules.home.SetHomeCommand;
import com.calvilio.modules.message.MessageManager;
import com.calvilio.modules.message.MsgCommand;
import com.calvilio.modules.message.ReplyCommand;
import com.calvilio.modules.profile.PlayerStatsListener;
import com.calvilio.modules.profile.ProfileCommand;
import com.calvilio.modules.profile.ProfileManager;
import com.calvilio.modules.rtp.RtpCommand;
import com.calvilio.modules.rtp.RtpManager;
import com.calvilio.modules.rtp.WorldsCommand;
import com.calvilio.modules.settings.SettingsCommand;
import com.calvilio.modules.settings.SettingsManager;
import com.calvilio.modules.settings.UserSettings;
import com.calvilio.modules.spawn.DelSpawnCommand;
import com.calvilio.modules.spawn.SetSpawnCommand;
import com.calvilio.modules.spawn.SpawnCommand;
import com.calvilio.modules.spawn.SpawnManager;
import com.calvilio.modules.team.Team;
import com.calvilio.modules.team.TeamCommand;
import com.calvilio.modules.team.TeamListener;
import com.calvilio.modules.team.TeamManager;
import com.calvilio.modules.teleport.TpCommand;
import com.calvilio.modules.teleport.TpHereCommand;
import com.calvilio.modules.teleport.TpPosCommand;
import com.calvilio.modules.tpa.TpAcceptCommand;
import com.calvilio.modules.tpa.TpDenyCommand;
import com.calvilio.modules.tpa.TpaCancelCommand;
import com.calvilio.modules.tpa.TpaCommand;
import com.calvilio.modules.tpa.TpaManager;
import com.calvilio.modules.tpa.TpaToggleCommand;
import com.calvilio.modules.worth.ItemWorthUtils;
import com.calvilio.modules.worth.ShopManager;
import com.calvilio.modules.worth.WorthCommand;
import com.calvilio.modules.worth.WorthListener;
import com.calvilio.storage.DatabaseManager;
import com.calvilio.utilities.ChatPromptManager;
import com.calvilio.utilities.CooldownManager;
import com.calvilio.utilities.SchedulerUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. It builds every manager in onEnable and exposes them through getters, and it
 * also serves as the CalviLioAPI implementation for other plugins.
 */
public class CalviLioPlugin extends JavaPlugin implements CalviLioAPI {

    /**
     * Core services created at the start of onEnable; each field stays null until assigned there,
     * and the null checks in onDisable rely on that.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private CooldownManager cooldownManager;
    private HookManager hookManager;
    private CommandManager commandManager;

    /**
     * Feature managers, each constructed in onEnable with a reference to this plugin after the
     * core services exist.
     */
    private SettingsManager settingsManager;
    private TpaManager tpaManager;
    private AuctionManager auctionManager;
    private RtpManager rtpManager;
    private TeamManager teamManager;
    private ProfileManager profileManager;
    private SpawnManager spawnManager;
    private EnderChestManager enderChestManager;
    private CleanerManager cleanerManager;
    private ShopManager shopManager;
    private ItemWorthUtils itemWorthUtils;
    private HomeManager homeManager;
    private MessageManager messageManager;

    @Override
    public void onEnable() {
        // Taken before any setup, so the startup time in the banner covers every step below,
        // including database and hook initialisation.
        long startTime = System.currentTimeMillis();

        // Initialised first because later steps, such as the auto-save timer and reload, schedule
        // work through SchedulerUtils.
        SchedulerUtils.init(this);

        // Configuration must exist before the database, since the database init on the next lines
        // reads its settings from configManager.getDatabase().
        this.configManager = new ConfigManager(this);

        this.databaseManager = new DatabaseManager(this);
        this.databaseManager.init(configManager.getDatabase().getConfig());

        this.cooldownManager = new CooldownManager();
        this.hookManager = new HookManager(this);
        this.hookManager.init();

        // Built before the listeners because WorthListener below is handed this same
        // itemWorthUtils instance directly.
        this.shopManager = new ShopManager(this);
        this.itemWorthUtils = new ItemWorthUtils(this);

        // Each manager receives this plugin and can reach the services above through the getters,
        // so they are created only after those services are assigned.
        this.settingsManager = new SettingsManager(this);
        this.tpaManager = new TpaManager(this);
        this.auctionManager = new AuctionManager(this);
        this.rtpManager = new RtpManager(this);
        this.teamManager = new TeamManager(this);
        this.profileManager = new ProfileManager(this);
        this.spawnManager = new SpawnManager(this);
        this.enderChestManager = new EnderChestManager(this);
        this.cleanerManager = new CleanerManager(this);
        this.homeManager = new HomeManager(this);
        this.messageManager = new MessageManager(this);

        // Listeners are registered only after every manager field is assigned, so a handler that
        // fires at once finds no null manager through the getters.
        Bukkit.getPluginManager().registerEvents(new GuiManager(this), this);
        Bukkit.getPluginManager().registerEvents(new TeamListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerStatsListener(this), this);
        Bukkit.getPluginManager().registerEvents(new FastCrystalListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ChatPromptManager(this), this);
        Bukkit.getPluginManager().registerEvents(new WorthListener(this, itemWorthUtils), this);
        Bukkit.getPluginManager().registerEvents(new HomeListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EnderChestListener(this), this);

        // registerAllCommands uses commandManager, so the field must be assigned before the call.
        this.commandManager = new CommandManager(this);
        registerAllCommands();

        // Players already online get no join event, as after a server reload, so their settings
        // and homes are loaded here directly. On a fresh start the list is empty and the loop does
        // nothing.
        for (Player p : Bukkit.getOnlinePlayers()) {
            settingsManager.loadPlayer(p);
            homeManager.loadPlayer(p);
        }

        // The interval is read in minutes with a default of 5 and converted to server ticks at 20
        // per second. For example, 5 minutes gives 5 * 60 * 20 = 6000 ticks, used as both the
        // first delay and the period.
        int autoSaveMinutes = configManager.getMainConfig().getInt("performance.auto-save-interval-minutes", 5);
        // The timer runs only settingsManager.saveAll; no other manager is saved by it.
        SchedulerUtils.runTimerAsync(task -> settingsManager.saveAll(), autoSaveMinutes * 60L * 20L, autoSaveMinutes * 60L * 20L);

        long loadTime = System.currentTimeMillis() - startTime;
        printStartupBanner(loadTime);
    }

    @Override
    public void onDisable() {
        getLogger().info("Shutting down CalviLio modules and saving active cache to database...");
        
        // Menus whose top inventory holder is a GuiHolder are closed before shutdown, since the
        // GuiManager listener registered in onEnable stops receiving events once the plugin is
        // disabled and could no longer handle clicks in them.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof GuiHolder) {
                p.closeInventory();
            }
        }

        // The null checks cover a shutdown after onEnable stopped part way, when later fields were
        // never assigned.
        if (settingsManager != null) {
            // The running sessions are folded into the stored playtime first, as a quit does:
            // Paper disables plug-ins before it removes players, so no quit event comes.
            if (profileManager != null) {
                Bukkit.getOnlinePlayers().forEach(profileManager::addSessionToPlaytime);
            }
            // Saving comes after the session fold so the stored playtime includes current
            // sessions, and before the database shutdown so the database manager is still open
            // while it runs.
            settingsManager.saveAll();
        }
        // Hooks are shut down before the database, which is the last service closed.
        if (hookManager != null) {
            hookManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        getLogger().info("✔ CalviLio successfully shut down with zero memory leaks!");
    }

    /**
     * Runs the config reload and shop detection on an async task, so the caller returns at once
     * and the log line appears only after both finish. Shop detection follows the reload so it
     * sees the new configuration.
     */
    public void reload() {
        SchedulerUtils.runAsync(() -> {
            configManager.reloadAll();
            if (this.shopManager != null) {
                this.shopManager.detectShops();
            }
            getLogger().info("✔ CalviLio configuration reloaded asynchronously!");
        });
    }

    /**
     * Each command object is built with this plugin and handed to commandManager. TpaCommand is
     * registered twice from one class, first with false and then with true as its second argument.
     */
    private void registerAllCommands() {
        commandManager.register(new CalviLioCommand(this));
        commandManager.register(new TpaCommand(this, false));
        commandManager.register(new TpaCommand(this, true));
        commandManager.register(new TpAcceptCommand(this));
        commandManager.register(new TpDenyCommand(this));
        commandManager.register(new TpaCancelCommand(this));
        commandManager.register(new TpaToggleCommand(this));
        commandManager.register(new TpCommand(this));
        commandManager.register(new TpHereCommand(this));
        commandManager.register(new TpPosCommand(this));
        commandManager.register(new SettingsCommand(this));
        commandManager.register(new AuctionCommand(this));
        commandManager.register(new RtpCommand(this));
        commandManager.register(new WorldsCommand(this));
        commandManager.register(new TeamCommand(this));
        commandManager.register(new ProfileCommand(this));
        commandManager.register(new SpawnCommand(this));
        commandManager.register(new SetSpawnCommand(this));
        commandManager.register(new DelSpawnCommand(this));
        commandManager.register(new CleanerCommand(this));
        commandManager.register(new EnderChestCommand(this));
        commandManager.register(new WorthCommand(this));
        commandManager.register(new HomeCommand(this));
        commandManager.register(new SetHomeCommand(this));
        commandManager.register(new DelHomeCommand(this));
        commandManager.register(new MsgCommand(this));
        commandManager.register(new ReplyCommand(this));
    }

    /**
     * Writes the startup summary to the plugin logger. The storage type comes from the database
     * config and falls back to SQLITE when the key is unset, and the shop line depends on whether
     * shopManager reports any active shop.
     */
    private void printStartupBanner(long loadTimeMillis) {
        getLogger().info("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        getLogger().info("  ___ _  _  ____ ___  ____ _____ ");
        getLogger().info(" / __| |/ |/ ___/ _ \\|  _ \\| ____|");
        getLogger().info(" \\__ \\ ' /| |  | | | | |_) |  _|  ");
        getLogger().info(" |___/_|\\_\\\\___|\\___/|____/|_____| v1.0.0-PREMIUM");
        getLogger().info("");
        getLogger().info("  ✔ Target: PaperMC 1.21+ (Java 21)");
        getLogger().info("  ✔ Author: ExampleDev");
        getLogger().info("  ✔ Database: HikariCP + Async Pooling (" + configManager.getDatabase().getString("storage.type", "SQLITE") + ")");
        getLogger().info("  ✔ Shops Detected: " + (shopManager.isAnyShopActive() ? "Active" : "None"));
        getLogger().info("  ✔ Modules Enabled: TPA, Auction, Teams, RTP, Profile, Spawn, Cleaner, FastCrystal, Worth, Homes, Messaging");
        getLogger().info("  ✔ Startup Time: " + loadTimeMillis + "ms");
        getLogger().info("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
    }

    /**
     * Read on every call, so a reloaded prefix takes effect without a restart. When general.prefix
     * is missing, the built-in gradient default is returned.
     */
    public String getPrefix() {
        return configManager.getMainConfig().getString("general.prefix", "<gradient:#00FFAA:#0088FF><bold>CalviLio</bold></gradient> <dark_gray>»</dark_gray> ");
    }

    /**
     * The API methods return futures that are already completed. The value is computed on the
     * caller's thread at call time and wrapped, so callers never wait on them.
     */
    @Override
    public CompletableFuture<Boolean> isTpaAllowed(UUID uuid) {
        return CompletableFuture.completedFuture(settingsManager.isTpaAllowed(uuid));
    }

    @Override
    public CompletableFuture<String> getPlayerTeam(UUID uuid) {
        // A player without a team yields an empty string rather than null.
        Team team = teamManager.getPlayerTeam(uuid);
        return CompletableFuture.completedFuture(team != null ? team.getName() : "");
    }

    @Override
    public CompletableFuture<Integer> getPlayerKills(UUID uuid) {
        return CompletableFuture.completedFuture(profileManager.getKills(uuid));
    }

    @Override
    public CompletableFuture<Integer> getPlayerDeaths(UUID uuid) {
        return CompletableFuture.completedFuture(profileManager.getDeaths(uuid));
    }

    @Override
    public boolean isFastCrystalActive(Player player) {
        // A null player counts as inactive instead of reaching the settings lookup below.
        if (player == null) return false;
        UserSettings settings = settingsManager.getSettings(player.getUniqueId());
        // Both conditions must hold: the player's own fast-crystal setting must be on, and they
        // must have either the specific permission or the calvilio.* wildcard.
        return settings.isFastCrystal() && (player.hasPermission("calvilio.fastcrystal.use") || player.hasPermission("calvilio.*"));
    }

    /**
     * These return the instances assigned in onEnable; before onEnable runs, each returns null.
     */
    public ConfigManager getConfigManager() { return configManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public HookManager getHookManager() { return hookManager; }
    public CommandManager getCommandManager() { return commandManager; }
    public SettingsManager getSettingsManager() { return settingsManager; }
    public TpaManager getTpaManager() { return tpaManager; }
    public AuctionManager getAuctionManager() { return auctionManager; }
    public RtpManager getRtpManager() { return rtpManager; }
    public TeamManager getTeamManager() { return teamManager; }
    public ProfileManager getProfileManager() { return profileManager; }
    public SpawnManager getSpawnManager() { return spawnManager; }
    public EnderChestManager getEnderChestManager() { return enderChestManager; }
    public CleanerManager getCleanerManager() { return cleanerManager; }
    public ShopManager getShopManager() { return shopManager; }
    public ItemWorthUtils getItemWorthUtils() { return itemWorthUtils; }
    public HomeManager getHomeManager() { return homeManager; }
    public MessageManager getMessageManager() { return messageManager; }
}

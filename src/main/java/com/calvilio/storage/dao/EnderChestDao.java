package com.calvilio.storage.dao;

import com.calvilio.storage.DatabaseType;
import com.calvilio.storage.HikariConnectionProvider;
import com.calvilio.utilities.SchedulerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Stores each player's ender chest as one Base64 text. The codec is static because auction
 * listings store their item with it too.
 */
public class EnderChestDao {

    private final Plugin plugin;
    private final HikariConnectionProvider provider;

    public EnderChestDao(Plugin plugin, HikariConnectionProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
    }

    /**
     * Completes with an array of exactly size slots: empty when there is no row or the row cannot
     * be decoded, and cut or padded when the stored chest had another size. A failed query
     * completes it exceptionally, so it is not taken for an empty chest.
     */
    public CompletableFuture<ItemStack[]> loadEnderChest(UUID uuid, int size) {
        return SchedulerUtils.supplyAsync(() -> {
            String sql = "SELECT items_data FROM calvilio_enderchest WHERE uuid = ?";
            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // A NULL items_data also ends up here, because the decoder returns null
                        // for it. It is then logged and the method falls through to an empty
                        // chest.
                        ItemStack[] items = itemStackArrayFromBase64(rs.getString("items_data"), size);
                        if (items != null) {
                            return items;
                        }
                        plugin.getLogger().severe("Failed to decode ender chest of " + uuid + ": stored data is unreadable");
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load ender chest for " + uuid + ": " + e.getMessage());
                // Rethrown so the future fails. An empty chest handed back and later saved would
                // overwrite the stored contents through the upsert.
                throw new IllegalStateException(e);
            }
            // Used when no row exists yet: a new player starts with size null slots.
            return new ItemStack[size];
        });
    }

    /**
     * The contents are encoded on the calling thread, so the saved state is the one at call time
     * even if the inventory changes before the write runs. While the plug-in disables (onDisable
     * closes open chests) it can no longer schedule tasks, so the write runs on the calling thread.
     */
    public void saveEnderChestAsync(UUID uuid, ItemStack[] items) {
        String data = itemStackArrayToBase64(items);
        Runnable write = () -> {
            // Default upsert form; the data is bound a second time as parameter 3.
            String sql = "INSERT INTO calvilio_enderchest (uuid, items_data) VALUES (?, ?) ON CONFLICT(uuid) DO UPDATE SET items_data=?;";
            // True for every type other than SQLite. Both the SQL form and whether parameter 3 is
            // bound depend on it.
            boolean mysql = provider.getDbType() != DatabaseType.SQLITE;
            if (mysql) {
                sql = "INSERT INTO calvilio_enderchest (uuid, items_data) VALUES (?, ?) ON DUPLICATE KEY UPDATE items_data=VALUES(items_data);";
            }

            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, data);
                if (!mysql) {
                    ps.setString(3, data);
                }
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save ender chest for " + uuid + ": " + e.getMessage());
            }
        };
        if (plugin.isEnabled()) SchedulerUtils.runAsync(write); else write.run();
    }

    /**
     * Layout before Base64: the slot count, then per slot a length and that many bytes of
     * ItemStack.serializeAsBytes(). Length 0 marks an empty slot, so empty slots keep their
     * place.
     */
    public static String itemStackArrayToBase64(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Example: a 27-slot chest holding one item writes 4 + 27 × 4 = 112 bytes plus that
            // item's own bytes, and Base64 then adds about a third.
            out.writeInt(items.length);
            for (ItemStack item : items) {
                // AIR counts as empty: it has no serialised form.
                if (item == null || item.getType().isAir()) {
                    out.writeInt(0);
                    continue;
                }
                byte[] data = item.serializeAsBytes();
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            // Writing to memory does not fail; this only satisfies the stream API.
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Returns an array of exactly size slots; stored slots past size are dropped. Returns null
     * when the text cannot be decoded.
     */
    public static ItemStack[] itemStackArrayFromBase64(String data, int size) {
        if (data == null) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[size];
            // A negative count skips the loop and gives an all-empty array. A count larger than
            // the data runs into EOFException, which is caught below.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int length = in.readInt();
                // A negative length is treated like 0, so no array is built with a negative size.
                // The slot stays empty.
                if (length <= 0) continue;
                byte[] itemBytes = new byte[length];
                in.readFully(itemBytes);
                // Slots past size are still read, which keeps the stream aligned for the slots
                // that follow; their bytes are then thrown away.
                if (i < size) {
                    items[i] = ItemStack.deserializeBytes(itemBytes);
                }
            }
            return items;
        } catch (Exception e) {
            // Bad Base64, a truncated stream or bytes the server cannot read back all mean the
            // same to callers: no usable contents.
            return null;
        }
    }
}

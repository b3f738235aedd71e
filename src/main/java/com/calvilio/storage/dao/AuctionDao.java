/*
 * Persists auction listings and the sale log through HikariConnectionProvider, with every query
 * handed to SchedulerUtils. Each call borrows one pooled connection and closes it through
 * try-with-resources. Loads return futures of lists. Saves, status changes and log entries return
 * nothing, and delete returns a future that callers can wait on. SQL errors are logged and
 * swallowed, so futures still complete normally. readAuction is the one place that maps a row to
 * an AuctionItem, and it is shared by both loads.
 */
package com.calvilio.storage.dao;

import com.calvilio.modules.auction.AuctionItem;
import com.calvilio.storage.DatabaseType;
import com.calvilio.storage.HikariConnectionProvider;
import com.calvilio.utilities.SchedulerUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;

/**
 * Persists auction listings and the log of completed sales. Sold listings are deleted; cancelled
 * and timed-out ones stay as EXPIRED until their seller claims them.
 */
public class AuctionDao {

    private final Plugin plugin;
    private final HikariConnectionProvider provider;

    public AuctionDao(Plugin plugin, HikariConnectionProvider provider) {
        this.plugin = plugin;
        this.provider = provider;
    }

    /**
     * All ACTIVE rows, including ones whose time ran out while the server was down; the manager
     * marks those EXPIRED itself. On SQL failure the listings read so far are returned.
     */
    public CompletableFuture<List<AuctionItem>> loadActiveAuctions() {
        // The future completes normally even after a SQL error. A malformed UUID in a row makes
        // UUID.fromString throw outside the catch, which completes the future exceptionally
        // instead.
        return SchedulerUtils.supplyAsync(() -> {
            List<AuctionItem> items = new ArrayList<>();
            String sql = "SELECT * FROM calvilio_auctions WHERE status = ?";

            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // These status strings must match the ones saveAuctionAsync and updateStatusAsync
                // write, or rows drop out of both loads.
                ps.setString(1, "ACTIVE");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        items.add(readAuction(rs));
                    }
                }
            } catch (SQLException e) {
                // Unlike EnderChestDao.loadEnderChest, the error is not rethrown, so callers
                // cannot tell a failed load from an empty one.
                plugin.getLogger().severe("Failed to load active auctions: " + e.getMessage());
            }
            return items;
        });
    }

    /**
     * The list is a plain ArrayList because claiming removes entries from it while iterating.
     */
    public CompletableFuture<List<AuctionItem>> loadExpiredAuctions(UUID sellerUuid) {
        return SchedulerUtils.supplyAsync(() -> {
            List<AuctionItem> items = new ArrayList<>();
            String sql = "SELECT * FROM calvilio_auctions WHERE seller_uuid = ? AND status = ?";

            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // UUIDs are stored as their text form, so the match is plain string equality on
                // UUID.toString().
                ps.setString(1, sellerUuid.toString());
                ps.setString(2, "EXPIRED");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        items.add(readAuction(rs));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load expired auctions for " + sellerUuid + ": " + e.getMessage());
            }
            return items;
        });
    }

    /**
     * The item's getters are read inside the task, so the row holds the item's state when the task
     * runs, not when this method is called.
     */
    public void saveAuctionAsync(AuctionItem item) {
        SchedulerUtils.runAsync(() -> {
            // Upsert for SQLite with the update values bound a second time as parameters 9
            // to 15; the id is the key and never changes.
            String sql = "INSERT INTO calvilio_auctions (id, seller_uuid, seller_name, price, expiry_time, category, item_data, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON CONFLICT(id) DO UPDATE SET seller_uuid=?, seller_name=?, price=?, expiry_time=?, category=?, item_data=?, status=?;";

            // MySQL, MariaDB and H2 reuse the insert values through VALUES(), so only parameters 1 to
            // 8 exist.
            if (provider.getDbType() != DatabaseType.SQLITE) {
                // This form has exactly eight placeholders, which is why the SQLite-only bindings
                // below are skipped for it.
                sql = "INSERT INTO calvilio_auctions (id, seller_uuid, seller_name, price, expiry_time, category, item_data, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE seller_uuid=VALUES(seller_uuid), seller_name=VALUES(seller_name), price=VALUES(price), expiry_time=VALUES(expiry_time), " +
                        "category=VALUES(category), item_data=VALUES(item_data), status=VALUES(status);";
            }

            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, item.getId().toString());
                ps.setString(2, item.getSellerUuid().toString());
                ps.setString(3, item.getSellerName());
                ps.setDouble(4, item.getPrice());
                ps.setLong(5, item.getExpiryTime());
                ps.setString(6, item.getCategory());
                ps.setString(7, item.getItemData());
                ps.setString(8, item.getStatus());

                // Must match the SQL chosen above: the second set exists only in the ON CONFLICT
                // form.
                if (provider.getDbType() == DatabaseType.SQLITE) {
                    ps.setString(9, item.getSellerUuid().toString());
                    ps.setString(10, item.getSellerName());
                    ps.setDouble(11, item.getPrice());
                    ps.setLong(12, item.getExpiryTime());
                    ps.setString(13, item.getCategory());
                    ps.setString(14, item.getItemData());
                    ps.setString(15, item.getStatus());
                }

                // For a new id this inserts one row. For an existing id it overwrites every column
                // except id.
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save auction " + item.getId() + ": " + e.getMessage());
            }
        });
    }

    /**
     * An id with no row updates zero rows, and nothing reports it. The status text is written as
     * given, so it must be one of the values the loads query for.
     */
    public void updateStatusAsync(UUID id, String status) {
        SchedulerUtils.runAsync(() -> {
            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement("UPDATE calvilio_auctions SET status = ? WHERE id = ?")) {
                ps.setString(1, status);
                ps.setString(2, id.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to update status of auction " + id + ": " + e.getMessage());
            }
        });
    }

    /**
     * Completing only after the DELETE has run lets callers order follow-up work after the row is
     * gone. The future completes normally even when the delete failed and was only logged.
     */
    public CompletableFuture<Void> deleteAuctionAsync(UUID id) {
        return SchedulerUtils.supplyAsync(() -> {
            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM calvilio_auctions WHERE id = ?")) {
                ps.setString(1, id.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to delete auction " + id + ": " + e.getMessage());
            }
            // Void has no instance, so null is the only value the supplier can return.
            return null;
        });
    }

    /**
     * Each sale gets its own row with a fresh id and the current time.
     */
    public void logTransactionAsync(String itemName, UUID sellerUuid, UUID buyerUuid, double price) {
        SchedulerUtils.runAsync(() -> {
            String sql = "INSERT INTO calvilio_auction_logs (id, item_name, seller_uuid, buyer_uuid, price, transaction_time) VALUES (?, ?, ?, ?, ?, ?)";
            try (Connection conn = provider.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // A fresh random id means logging the same sale twice yields two rows, not one.
                ps.setString(1, UUID.randomUUID().toString());
                // The column holds 64 characters; a longer custom name would make a strict MySQL
                // reject the whole row.
                ps.setString(2, itemName != null && itemName.length() > 64 ? itemName.substring(0, 64) : itemName);
                ps.setString(3, sellerUuid.toString());
                ps.setString(4, buyerUuid.toString());
                ps.setDouble(5, price);
                // The time recorded is when the task runs, which can be later than the sale
                // itself.
                ps.setLong(6, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to log auction transaction: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the row the cursor is on and leaves advancing the cursor to the caller. The column
     * labels must match the calvilio_auctions schema exactly, and the argument order must match
     * the AuctionItem constructor.
     */
    private AuctionItem readAuction(ResultSet rs) throws SQLException {
        return new AuctionItem(
                UUID.fromString(rs.getString("id")),
                UUID.fromString(rs.getString("seller_uuid")),
                rs.getString("seller_name"),
                rs.getDouble("price"),
                rs.getLong("expiry_time"),
                rs.getString("category"),
                rs.getString("item_data"),
                rs.getString("status")
        );
    }
}

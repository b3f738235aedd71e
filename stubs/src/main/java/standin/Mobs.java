// Part of the stand-in host: the entities the console's spawn verb makes, each of the kinds the plug-in tests for.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Zombie;

public final class Mobs {

    private Mobs() {}

    public static class Mob extends Entity {
        private final String kind;

        Mob(String kind, Location location) {
            super(UUID.randomUUID(), location);
            this.kind = kind;
        }

        @Override
        public String toString() {
            return kind + " #" + getEntityId();
        }
    }

    static class ZombieMob extends Mob implements Zombie { ZombieMob(Location l) { super("ZOMBIE", l); } }
    static class SkeletonMob extends Mob implements Skeleton { SkeletonMob(Location l) { super("SKELETON", l); } }
    static class CreeperMob extends Mob implements Creeper { CreeperMob(Location l) { super("CREEPER", l); } }
    static class SpiderMob extends Mob implements Spider { SpiderMob(Location l) { super("SPIDER", l); } }
    static class EndermanMob extends Mob implements Enderman { EndermanMob(Location l) { super("ENDERMAN", l); } }
    /**
     * This mob implements Boss alone, whereas Bukkit's Wither type also extends Monster.
     */
    static class WitherMob extends Mob implements Boss { WitherMob(Location l) { super("WITHER", l); } }
    /**
     * Cows and pigs are plain Animals here, with no Cow or Pig type for an instanceof test to
     * find.
     */
    static class CowMob extends Mob implements Animals { CowMob(Location l) { super("COW", l); } }
    static class PigMob extends Mob implements Animals { PigMob(Location l) { super("PIG", l); } }
    static class ArrowEntity extends Mob implements Arrow { ArrowEntity(Location l) { super("ARROW", l); } }
    static class SnowballEntity extends Mob implements Snowball { SnowballEntity(Location l) { super("SNOWBALL", l); } }
    static class EggEntity extends Mob implements Egg { EggEntity(Location l) { super("EGG", l); } }
    static class OrbEntity extends Mob implements ExperienceOrb { OrbEntity(Location l) { super("EXPERIENCE_ORB", l); } }
    static class CrystalEntity extends Mob implements EnderCrystal { CrystalEntity(Location l) { super("END_CRYSTAL", l); } }

    /**
     * The wolf is Animals and Tameable but not Bukkit's Wolf type, and only isTamed is overridden.
     */
    static class WolfMob extends Mob implements Animals, Tameable {
        private final boolean tamed;

        WolfMob(Location l, boolean tamed) {
            super("WOLF", l);
            this.tamed = tamed;
        }

        @Override
        public boolean isTamed() {
            return tamed;
        }
    }

    public static final String KINDS = "ZOMBIE SKELETON CREEPER SPIDER ENDERMAN WITHER COW PIG WOLF ARROW SNOWBALL EGG EXPERIENCE_ORB END_CRYSTAL";

    /** Null for a kind the stand-in does not know. */
    public static Entity create(String kind, Location l, boolean tamed) {
        return switch (kind.toUpperCase()) {
            case "ZOMBIE" -> new ZombieMob(l);
            case "SKELETON" -> new SkeletonMob(l);
            case "CREEPER" -> new CreeperMob(l);
            case "SPIDER" -> new SpiderMob(l);
            case "ENDERMAN" -> new EndermanMob(l);
            case "WITHER" -> new WitherMob(l);
            case "COW" -> new CowMob(l);
            case "PIG" -> new PigMob(l);
            case "WOLF" -> new WolfMob(l, tamed);
            case "ARROW" -> new ArrowEntity(l);
            case "SNOWBALL" -> new SnowballEntity(l);
            case "EGG" -> new EggEntity(l);
            case "EXPERIENCE_ORB" -> new OrbEntity(l);
            case "END_CRYSTAL" -> new CrystalEntity(l);
            default -> null;
        };
    }
}

// Stand-in for Paper's org.bukkit.Chunk: only the type World.getChunkAtAsync completes with.
package org.bukkit;

public class Chunk {
}

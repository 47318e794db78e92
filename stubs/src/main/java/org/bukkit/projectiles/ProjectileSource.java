// Stand-in for the Paper API: whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}

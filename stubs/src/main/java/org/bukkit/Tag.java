// Stand-in for the Paper API: a named set of materials.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T> {

    Tag<Material> FLOWERS = new Tag<>() {
        private final Set<Material> flowers = EnumSet.of(Material.DANDELION, Material.POPPY, Material.SUNFLOWER,
                Material.WITHER_ROSE);

        @Override
        public boolean isTagged(Material item) {
            return flowers.contains(item);
        }
    };

    boolean isTagged(T item);
}

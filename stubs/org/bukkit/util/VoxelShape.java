// Stand-in for the Bukkit server API (org.bukkit.util): a block's collision shape as a set of boxes, for building and running the plug-in without a Minecraft server.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) { this.boxes = List.copyOf(boxes); }
    public Collection<BoundingBox> getBoundingBoxes() { return boxes.stream().map(BoundingBox::clone).toList(); }
}

package net.soldavia.scribmasterlib.commands;

import android.graphics.RectF;

import java.util.List;

import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;

/**
 * Each Command has to implement undo and execute. This changes the objects Tree in Svg.
 *
 */
public abstract class Command {
    
    /**
     * Union of the bounds of all nodes, each widened by its stroke width on every side.
     * RectF.union replaces an empty rect, so the (0,0,0,0) start only stays if the list is empty.
     */
    public static RectF getBounds(List<Node> objects){
        RectF bounds = null;
        bounds = new RectF(0, 0, 0, 0);
        for (Node b : objects){
            RectF nodeBounds = b.getBounds();
            float sw = b.getStrokeWidth();
            // A negative inset grows the rect, e.g. stroke 2 turns (10,10,20,20) into (8,8,22,22).
            nodeBounds.inset(-sw, -sw);
            bounds.union(nodeBounds);
        }
        return bounds;
    }

    /**
     * undo the Command
     * @param root the group to change
     * @return updated bounds
     */
    public abstract RectF undo(SVGGroup root);
    
    /**
     * execute the Command
     * @param root the group to change
     * @return updated bounds
     */
    public abstract RectF execute(SVGGroup root);
}

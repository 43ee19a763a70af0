/*
 * Adds a fixed list of nodes to a group on execute and removes the same nodes on undo. Both return
 * the union of their stroke-widened bounds from getBounds so the caller knows what area changed.
 */
package net.soldavia.scribmasterlib.commands;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;

public class AddCommand extends Command {
    public List<Node> objects = null;
    
    public AddCommand(List<Node> objects){
        this.objects = objects; 
    }
    
    public AddCommand(Node object){
        objects = new ArrayList<Node>(1);
        objects.add(object);
    }
    
    @Override
    public RectF undo(SVGGroup root){
       root.removeAll(objects);
       return getBounds(objects);
    }
    
    @Override
    public RectF execute(SVGGroup root){
        root.addAll(objects);
        return getBounds(objects);
    }
}

/*
 * Removes nodes from a group on execute, recording each node's index first, and on undo reinserts
 * them at those indices, appending any node without a usable index.
 */
package net.soldavia.scribmasterlib.commands;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;

public class RemoveCommand extends Command {
    public ArrayList<Node> objects = null;
    /**
     * Indices parallel to objects after the sort in execute; a missing or negative entry makes
     * undo append that node at the end.
     */
    public ArrayList<Integer> positions = new ArrayList<Integer>(); 
    public RemoveCommand(ArrayList<Node> objects){
        this.objects = objects; 
    }
    
    public RemoveCommand(Node object){
        objects = new ArrayList<Node>(1);
        objects.add(object);
    }
    
    @Override
    public RectF undo(SVGGroup root){
        int counter=0;
        for (Node b : objects){
            // Reinserting in ascending order restores the old layout: nodes taken from 2 and 5 go
            // back to 2 first, so index 5 is correct again when the second is inserted.
            if (positions.size() > counter &&  positions.get(counter) >= 0){
                root.add(positions.get(counter),  b);
            } else {
                root.add(b);
            }
            counter++;
        }
        return getBounds(objects);
    }
    
    @Override
    public RectF execute(final SVGGroup root){
            // In index order, so undo inserts the lower positions first and each one is valid.
            Collections.sort(objects, new Comparator<Node>() {
                @Override
                public int compare(Node a, Node b) {
                    return root.indexOf(a) - root.indexOf(b);
                }
            });
            for (Node b : objects){
                positions.add(root.indexOf(b));
            }
            root.removeAll(objects);
        return  getBounds(objects);
    }
}

/*
 * Swaps one node among a group's children for another: execute puts the edited node where the
 * pre-edit clone was, and undo swaps them back. The constructor gives both nodes one shared
 * timestamp id when they lack an id. batchCommand compares the edited nodes' ids to decide whether
 * a later manipulation concerns the same object. Unlike the other commands, the replacement
 * returns null instead of bounds.
 */
package net.soldavia.scribmasterlib.commands;

import android.graphics.RectF;

import java.util.Calendar;
import java.util.ListIterator;

import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;

/**
 * Manipulate objects eg change color or width (but no transformation)
 */
public class ManipulateCommand extends Command {

   
    protected Node clonedOriginal;
    protected Node afterManipulation;

    public Node getClonedOriginal() {
        return clonedOriginal;
    }

    public void setClonedOriginal(Node clonedOriginal) {
        this.clonedOriginal = clonedOriginal;
    }

    public Node getAfterManipulation() {
        return afterManipulation;
    }

    public void setAfterManipulation(Node afterManipulation) {
        this.afterManipulation = afterManipulation;
    }
    
    
    /**
     * 
     * @param clonedOriginal a clone from the original
     * @param afterManipulation a clone from the original after manipulation
     */
    public ManipulateCommand(Node clonedOriginal, Node afterManipulation){
        // Millisecond timestamp given to whichever node has no id, so the original and the edited
        // copy can end up with the same id.
        String id = Long.toString(Calendar.getInstance().getTimeInMillis());
        this.clonedOriginal = clonedOriginal;
        if (clonedOriginal.getId()==null){
            clonedOriginal.setId(id);
        }
        this.afterManipulation = afterManipulation;
        if (afterManipulation.getId() == null){
            afterManipulation.setId(id);
        }
    }
    
    @Override
    public RectF undo(SVGGroup root) {
        return replace(afterManipulation, clonedOriginal, root);
    }

    @Override
    public RectF execute(SVGGroup root) {
        return replace(clonedOriginal, afterManipulation, root);
    }

    
    /**
     * Replaces only the first child equal to src, using the iterator's set so the node keeps its
     * position; if no child matches, the group is left unchanged.
     */
    public RectF replace(Node src, Node dst, SVGGroup container){
        ListIterator<Node> it = container.getIterator();
        while(it.hasNext()){
            Node next = it.next();

            if (next.equals(src)){
                it.set(dst);
                break;
            }
        }
        return null; 
    }


    public boolean batchCommand(Command command) {
        boolean wasBatch = false;
        if (command instanceof ManipulateCommand){
            ManipulateCommand newCommand = (ManipulateCommand)command;
            // A match only returns true; neither node of this command is changed here.
            if (this.afterManipulation.getId().equals(newCommand.afterManipulation.getId())){
                wasBatch = true;
            }
        }
        
        return wasBatch;   
    }
}

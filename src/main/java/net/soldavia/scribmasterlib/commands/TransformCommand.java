/*
 * Applies a stored matrix to a list of nodes by post-concatenating it onto each node's matrix, and
 * undoes it with the inverse. batchCommand lets a later gesture on the same node set merge into
 * this command: scales replace the stored matrix, translations accumulate. After the gesture,
 * transformPathWithMatrixAfterTouchUp bakes each point-based node's matrix into its points and
 * resets it. isScale, isTranslate and execute share the static tempValues buffer.
 */
package net.soldavia.scribmasterlib.commands;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

import net.soldavia.scribmasterlib.svglib.tree.ITransformablePoints;
import net.soldavia.scribmasterlib.svglib.tree.Node;
import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;

/**
 * Manipulate Matrix of objects
 */
public class TransformCommand extends Command implements BatchCommand{

    public ArrayList<Node> objects = null;
    public Matrix matrix = null;
    /**
     * Scratch array of the nine values read by Matrix.getValues.
     */
    public static float[] tempValues =  new float[9];
    
    public boolean isRotation = false;
    protected boolean scaleLineWidth = false; 
    
    public TransformCommand(ArrayList<Node> objects, Matrix matrix, boolean isRotation, boolean scaleLineWidth){
        this.objects = objects;
        // Copies the matrix, so the caller's later changes don't affect this command and
        // batchCommand can alter its own copy.
        this.matrix = new Matrix(matrix);
        this.isRotation = isRotation;
        this.scaleLineWidth = scaleLineWidth;
    }

    @Override
    public RectF undo(SVGGroup root) {
        // Post-concatenating the inverse cancels execute: with node matrix A, execute gives M·A
        // and undo gives M⁻¹·M·A = A, as long as nothing else was applied after this command.
        Matrix inverted = new Matrix();
        this.matrix.invert(inverted);
        for (Node a : objects) {
            if (a.getMatrix()==null) {
                a.setMatrix(new Matrix());
            }
            a.getMatrix().postConcat(inverted);
        }
        return null;
    }
    
    @Override
    public RectF execute(SVGGroup root){
        for (Node a : objects) {
            // For a scale not flagged as rotation, the node's loadSavedZoomMatrix runs before the
            // scale is applied.
            if (isScale(matrix) && !isRotation) {
                    a.loadSavedZoomMatrix(); 
            } 
            if (a.getMatrix()==null) {
                a.setMatrix(new Matrix());
            }


            
            a.getMatrix().postConcat(matrix);
            a.getMatrix().getValues(tempValues);
            if (tempValues[Matrix.MSCALE_X] ==0) Log.e("TRANSFORM", "Scale X == 0!");
            if (tempValues[Matrix.MSCALE_Y] ==0) Log.e("TRANSFORM", "Scale Y == 0!");
        }
        return null;
    }

    @Override
    public boolean batchCommand(Command command) {
        boolean wasBatch=true;
        if (command instanceof TransformCommand){
            TransformCommand newCommand = (TransformCommand)command;
            // The node sets must match regardless of order: [a,b] merges with [b,a], but [a] does
            // not merge with [a,b].
            if (newCommand.objects.containsAll(this.objects) && this.objects.size() == newCommand.objects.size()){
                // Two scales: the newer matrix replaces the stored one. Two translations are
                // post-concatenated, so (3,0) followed by (2,1) gives (5,1). Any other pair does
                // not merge.
                if ((isScale(newCommand.matrix)&& isScale(this.matrix))) {  
                    this.matrix.set(newCommand.matrix);
                } else {
                    if ((isTranslate(newCommand.matrix)&& isTranslate(this.matrix))){
                        this.matrix.postConcat(newCommand.matrix);
                    } else {
                        wasBatch=false;
                    }
                }
            } else {
                wasBatch=false;
            }
        } else {
            wasBatch=false;
        }
        return wasBatch;
    }

    public void transformPathWithMatrixAfterTouchUp() {
        for (Node a : objects) {
            if (a instanceof ITransformablePoints) {
                ITransformablePoints b = (ITransformablePoints) a;

                b.transform(b.getMatrix(), scaleLineWidth);

                b.resetMatrix();
            }
        }
    }
    
    public synchronized static boolean isScale(Matrix m) {
        m.getValues(tempValues);
        // Looks only at the diagonal entries, so a 90-degree rotation, whose diagonal entries are
        // 0, also counts as a scale.
        return (tempValues[Matrix.MSCALE_X]!=1f || tempValues[Matrix.MSCALE_Y]!=1f);
    }
    
    public synchronized static boolean isTranslate(Matrix m) {
        m.getValues(tempValues);
        return (tempValues[Matrix.MTRANS_X]!=0f || tempValues[Matrix.MTRANS_Y]!=0f);
    }

}

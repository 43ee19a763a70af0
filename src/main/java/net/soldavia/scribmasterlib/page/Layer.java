package net.soldavia.scribmasterlib.page;

import android.graphics.Matrix;

import java.io.Serializable;

import net.soldavia.scribmasterlib.svglib.tree.SVGGroup;

/**
 * Layer describes a group of SVGObjects drawn on a page. They can be shown or
 * hidden.
 * 
 * 
 */
public class Layer implements Serializable{

	/**
	 * Changing this breaks deserialization of stored layers.
	 */
	private static final long serialVersionUID = 1518284316994480663L;
	/**
	 * List of SVGObjects contained in this group.
	 */
	protected SVGGroup drawableObjects;
	protected boolean visible=true;
	protected String name;
	private boolean storeEnabled=true;
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Built through the no-arg constructor, not super.clone(). A null drawableObjects throws
		// NullPointerException below.
		Layer l= new Layer();
		l.visible=visible;
		// With a null name the clone keeps "untitled" from the constructor, not null.
		if(name!=null){
			l.name=new String(name);
		}
		l.drawableObjects=(SVGGroup) drawableObjects.clone();
		l.storeEnabled=storeEnabled;
		
		return l;
	}
	/**
	 * Return true if this layer should be stored
	 */
	public boolean isStoreLayer() {
		return storeEnabled;
	}

	/**
	 * constructor
	 */
	public Layer() {
		super();
		name = "untitled";
		init();
	}

	public Layer(String name) {
		super();
		this.name = name;
		init();
	}

	
	/**
	 * Same result as isStoreLayer().
	 */
	public boolean storeLayer(){
		return storeEnabled;
	}
	
	/**
	 * enable store for this layer
	 * @param enabled
	 */
	public void setStoreLayer(boolean enabled){
		this.storeEnabled=enabled;
	}
	
	/**
	 * Get the matrix for this layer.
	 */
	public Matrix getMatrix(){
		return drawableObjects.getMatrix();
	}

	public String getName() {
		return name;
	}

	/**
	 * set the name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * visibility of layer
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public SVGGroup getDrawableObjects() {
		return drawableObjects;
	}

	/**
	 * set the drawable objects
	 * 
	 * @param drawableObjects
	 */
	public void setDrawableObjects(SVGGroup drawableObjects) {
		this.drawableObjects = drawableObjects;
		// Marks the caller's group itself as LAYER. Passing null throws NullPointerException.
		this.drawableObjects.setGroupType(SVGGroup.GroupType.LAYER);
	}

	/**
	 * Get the alpha of the layer.
	 */
	public int getAlpha() {
		return drawableObjects.getAlpha();
	}

	/**
	 * Set the alpha of the group
	 * 
	 * @param alpha
	 */
	public void setAlpha(int alpha) {
		drawableObjects.setAlpha(alpha);
	}

	/**
	 * Both constructors call this, so every layer starts visible with an empty LAYER group.
	 */
	protected void init() {
		drawableObjects = new SVGGroup();
		visible = true;
		drawableObjects.setGroupType(SVGGroup.GroupType.LAYER);
	}
	
	/**
	 * Return true if this layer contains no drawable objects
	 */
	public boolean isEmpty(){
		return drawableObjects.isEmpty();
	}

}

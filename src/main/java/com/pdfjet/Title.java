/*
 * Pairs a prefix and a title TextLine that start at the same point; setOffset moves only the title
 * text right, adding up over calls, and drawOn skips a prefix whose text is empty.
 */
package com.pdfjet;

public class Title {

    public TextLine prefix = null;
    public TextLine text = null;
    
    public Title(Font font, String text, float x, float y) {
        this.prefix = new TextLine(font);
        this.text = new TextLine(font, text);
        
        this.prefix.setLocation(x, y);
        this.text.setLocation(x, y);
    }

    public Title setPrefix(String text) {
        this.prefix.setText(text);
        return this;
    }

    public Title setOffset(float x) {
        text.setLocation(text.x + x, text.y);
        return this;
    }
    
    public void drawOn(Page page) throws Exception {
        if (!"".equals(prefix.getText())) {
            prefix.drawOn(page);
        }
        text.drawOn(page);
    }
}

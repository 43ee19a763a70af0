/*
 * Declares an empty class with no fields or methods.
 */
package net.soldavia.noteshare.exportimport;

public class SaveSVGDialog {
}

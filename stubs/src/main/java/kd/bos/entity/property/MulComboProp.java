/*
 * Stand-in for the platform class kd.bos.entity.property.MulComboProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A multi-select combo field: its value is the chosen item values joined by commas. */
public class MulComboProp extends ComboProp {

    private static final long serialVersionUID = 1L;
}
